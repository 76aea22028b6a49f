/*
 * Named folder holding a lazily created list of contacts, looked up by ISSI and compared by folder
 * id alone.
 */
package directory;

import app.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class Folder {

  private final String name;
  private final String folderId;
  /**
   * Null until the first addContact and again after clearContacts, so getContacts can return null.
   */
  private List<Contact> contacts = null;

  public Folder(String _name, String _id) {
    name = _name.trim();
    folderId = _id;
  }

  public void addContact(Contact contact) {
    if (contacts == null) {
      contacts = new ArrayList<Contact>();
    }

    contacts.add(contact);
  }

  void clearContacts(){
    contacts = null;
  }

  /**
   * Returns the first contact for which AppConfig.haveSameNumericId holds, or null when none
   * matches or the list is null.
   */
  public Contact findContact(String issi) {
    if (contacts != null) {
      for (Contact contact : contacts) {
        if (AppConfig.haveSameNumericId(contact.getIssi(), issi)) {
          return contact;
        }
      }
    }
    return null;
  }

  public String getFolderId() {
    return folderId;
  }

  public String getName() {
    return name;
  }

  public List<Contact> getContacts() {
    return contacts;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode use only folderId, so two folders with the same id but different names
    // are equal.
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Folder other = (Folder) obj;
    if ((this.folderId == null) ? (other.folderId != null) : !this.folderId.equals(other.folderId)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 19 * hash + (this.folderId != null ? this.folderId.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "name=" + name + ", folder_id=" + folderId;
  }
}
