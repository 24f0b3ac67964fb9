/*
 * Stand-in for the host kernel's BusinessObjectWithSelect, which cannot be had here: the values
 * that a select read from one object.
 */
package matrix.db;

import java.util.Map;

public class BusinessObjectWithSelect {
  private final Map<String, String> data;

  public BusinessObjectWithSelect(Map<String, String> data) {
    this.data = data;
  }

  public String getSelectData(String select) {
    return data.get(select);
  }

  @Override
  public String toString() {
    return data.toString();
  }
}
