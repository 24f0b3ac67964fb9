/*
 * Stand-in for the host kernel's RelationshipWithSelect, which cannot be had here: the values that
 * a select read from one relationship.
 */
package matrix.db;

import java.util.Map;

public class RelationshipWithSelect {
  private final Map<String, String> data;

  public RelationshipWithSelect(Map<String, String> data) {
    this.data = data;
  }

  public String getSelectData(String select) {
    return data.get(select);
  }
}
