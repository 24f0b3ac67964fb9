/*
 * Stand-in for the host kernel's RelationshipWithSelectList, which cannot be had here: a plain
 * list of selected relationships.
 */
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {
}
