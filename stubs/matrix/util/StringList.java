/*
 * Stand-in for the host kernel's StringList, which cannot be had here: a plain list of strings.
 */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
