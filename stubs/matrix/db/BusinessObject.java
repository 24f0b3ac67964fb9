/*
 * Stand-in for the host kernel's BusinessObject, which cannot be had here: an object id of the
 * Context's data, read through the Context's selects.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
  private final String id;

  public BusinessObject(String id) {
    this.id = id;
  }

  public String getObjectId() {
    return id;
  }

  public boolean exists(Context context) {
    return context.find(id) != null;
  }

  public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
    return new BusinessObjectWithSelect(context.select(id, selects));
  }

  public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException {
    List<BusinessObjectWithSelect> result = new ArrayList<>();
    for (String id : ids) {
      result.add(new BusinessObject(id).select(context, selects));
    }
    return result;
  }
}
