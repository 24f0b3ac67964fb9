/*
 * Stand-in for the host kernel's TransactionParameters, which cannot be had here: what a
 * transaction is started with.
 */
package matrix.db;

public class TransactionParameters {
  boolean update;
  String ceStamp;

  public void setUpdate(boolean update) {
    this.update = update;
  }

  public void setCeStamp(String ceStamp) {
    this.ceStamp = ceStamp;
  }
}
