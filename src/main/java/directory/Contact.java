/*
 * Immutable directory contact with folder id, ISSI and name, stored as the text
 * folderId;issi;name.
 */
package directory;

public class Contact {

  private final String folderId;
  private final String name;
  private final String issi;

  public Contact(String serialized) {
    // A limit of -1 keeps empty trailing fields. Fewer than three fields gives all-empty values
    // and extra fields are dropped; F1;1234;Bob gives folder F1, ISSI 1234, name Bob.
    String[] chunk = serialized.split(";", -1);
    if (chunk.length > 2){
      folderId = chunk[0];
      issi = chunk[1];
      name = chunk[2];
    }
    else{
      name = "";
      issi = "";
      folderId = "";
    }
  }

  public Contact(String _folderId, String _name, String _issi) {
    folderId = _folderId;
    name = _name.trim();
    issi = _issi;
  }

  public String getFolderId() {
    return folderId;
  }

  public String getIssi() {
    return issi;
  }

  public String getName() {
    return name;
  }

  public String serialize(){
    return getFolderId() + ";" + getIssi() + ";" + getName();
  }

  @Override
  public String toString() {
    return "folder_id=" + folderId + ", name=" + name + ", issi=" + issi;
  }
}
