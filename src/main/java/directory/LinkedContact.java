/*
 * Contact that can point to a parent contact, null until setParent is called.
 */
package directory;

public class LinkedContact extends Contact {

  private Contact parent = null;

  public LinkedContact(String _folderId, String _name, String _issi) {
    super(_folderId, _name, _issi);
  }

  public Contact getParent() {
    return parent;
  }

  public void setParent(Contact _parent) {
    parent = _parent;
  }
}
