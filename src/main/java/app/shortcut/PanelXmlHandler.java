/*
 * Builds the shortcut panel model from SAX callbacks over the shortcut XML. startElement turns
 * each recognised element into a row appended to items, or an entry in activities, and most
 * element types are first checked with AppConfig.isAllowedName. Group elements (portailsList,
 * evenementList) become the current parent, and the following portail or evenement elements attach
 * to it. A filtreTorlania row is instead created at its start tag, filled by etat elements, and
 * appended at its end tag. startDocument clears nothing, so a reused instance keeps adding to the
 * same lists; results are read through getItems and getActivities.
 */
package app.shortcut;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.log.LogListener;
import app.text.CommonUtils;

public class PanelXmlHandler implements ContentHandler {
    /**
     * Collects character data between tags. It is cleared at every start and end tag, so it never
     * spans elements.
     */
    private String text = "";
    /**
     * Rows are kept in document order, except a filtreTorlania row, which is added at its end
     * tag.
     */
    private final List<ShortcutRow> items = new ArrayList();
    /**
     * Filled only from activite elements and kept apart from items.
     */
    private final List<SortedEntry> activities = new ArrayList();
    /**
     * Set at each filtreTorlania start tag and not cleared at its end, so etat elements that come
     * later still add to the last filter.
     */
    private SynopticShortcut currentFilter = null;
    /**
     * Last evenementList row. Each evenement attaches to it, and an evenement seen before any
     * evenementList is dropped.
     */
    private SectionShortcut currentEventGroup = null;
    /**
     * Last portailsList row. Each following portail attaches to its item list.
     */
    private GroupShortcut currentPortail = null;

    /**
     * A missing affichage attribute becomes "clavier". JalneviaKeyItem splits this value on '|', so
     * the default counts as keyboard-only.
     */
    public static String orDefaultDisplay(String attributeValue) {
        // Only null is replaced. An empty attribute stays "", which matches neither "clavier" nor
        // "tuile".
        return attributeValue == null ? "clavier" : attributeValue;
    }

    public List<SortedEntry> getActivities() {
        return this.activities;
    }

    public List<ShortcutRow> getItems() {
        // Returns the field itself, so callers see the handler's list rather than a copy.
        return this.items;
    }

    @Override // org.xml.sax.ContentHandler
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node into several calls, so the pieces are appended rather than
        // assigned.
        this.text += new String(ch, start, length);
    }

    @Override // org.xml.sax.ContentHandler
    public void endDocument() {
    }

    @Override // org.xml.sax.ContentHandler
    public void endElement(String uri, String localName, String name) {
        // Appending here places the filter after its etat elements have been added to it.
        if (localName.compareToIgnoreCase("filtreTorlania") == 0 && this.currentFilter != null) {
            this.items.add(this.currentFilter);
        }
        this.text = "";
    }

    @Override // org.xml.sax.ContentHandler
    public void endPrefixMapping(String prefix) {
    }

    @Override // org.xml.sax.ContentHandler
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override // org.xml.sax.ContentHandler
    public void processingInstruction(String target, String data) {
    }

    @Override // org.xml.sax.ContentHandler
    public void setDocumentLocator(Locator locator) {
    }

    @Override // org.xml.sax.ContentHandler
    public void skippedEntity(String name) {
    }

    @Override // org.xml.sax.ContentHandler
    public void startDocument() {
    }

    @Override // org.xml.sax.ContentHandler
    public void startElement(String uri, String localName, String name, Attributes atts) {
        ShortcutRow shortcutRow;
        // These container elements produce no row; they only reset the text buffer.
        if (localName.compareToIgnoreCase("raccourcis") == 0 || localName.compareToIgnoreCase("statusList") == 0) {
            this.text = "";
            return;
        }
        if (localName.compareToIgnoreCase("status") == 0) {
            if (AppConfig.isAllowedName("jalnevia")) {
                // The first code point of the key becomes the key code; for example, key="A" gives
                // 65. The attribute is required here, because codePointAt on a missing or empty
                // value throws.
                int key = atts.getValue("key").codePointAt(0);
                // -1 is passed as the default for gssi and statusValue.
                int gssi = CommonUtils.parseIntOrDefault(atts.getValue("gssi"), -1);
                int statusValue = CommonUtils.parseIntOrDefault(atts.getValue("statusValue"), -1);
                String label = atts.getValue("label");
                String tags = orDefaultDisplay(atts.getValue("affichage"));
                JalneviaKeyItem st = new JalneviaKeyItem(key, statusValue, label, gssi, tags);
                shortcutRow = st;
                // The hint attribute becomes the title, set after construction.
                st.setTitle(atts.getValue("hint"));
                this.items.add(shortcutRow);
            }
        } else if (localName.compareToIgnoreCase("portailsList") == 0) {
            if (AppConfig.isAllowedName("suivigeo")) {
                int key = atts.getValue("key").codePointAt(0);
                String label = atts.getValue("label");
                String description = atts.getValue("description");
                String tags = orDefaultDisplay(atts.getValue("affichage"));
                GroupShortcut g = new GroupShortcut(key, label, description, tags);
                shortcutRow = g;
                // Becomes the parent for the portail elements that follow.
                this.currentPortail = g;
                this.items.add(shortcutRow);
            }
        } else if (localName.compareToIgnoreCase("portail") == 0) {
            if (AppConfig.isAllowedName("suivigeo")) {
                String label = atts.getValue("label");
                int gssi = CommonUtils.parseIntOrDefault(atts.getValue("gssi"), -1);
                int statusValue = CommonUtils.parseIntOrDefault(atts.getValue("statusValue"), -1);
                ShortcutConfig cpt = new ShortcutConfig(label, statusValue, gssi);
                // Item settings and multiSelect are applied only when pk yields a pair and auto is
                // above -1. Example: pk present, auto="0" and sens missing call setItems(pk, 0,
                // -1).
                Integer[] pk = AppConfig.parseIntPair(atts.getValue("pk"));
                int auto = CommonUtils.parseIntOrDefault(atts.getValue("auto"), -1);
                int sens = CommonUtils.parseIntOrDefault(atts.getValue("sens"), -1);
                int dist = CommonUtils.parseIntOrDefault(atts.getValue("offsetProx"), -1);
                boolean multiSelect = CommonUtils.toBoolean(atts.getValue("validationProx"), false);
                // confirmation defaults to true, whereas validationProx defaults to false.
                boolean enabled = CommonUtils.toBoolean(atts.getValue("confirmation"), true);
                if (pk != null && auto > -1) {
                    cpt.setItems(pk, auto, sens);
                    cpt.setMultiSelect(multiSelect);
                }
                // When offsetProx is -1, its default, the max size stays as constructed.
                if (dist > -1) {
                    cpt.setMaxSize(dist);
                }
                cpt.setEnabled(enabled);
                GroupShortcut current = this.currentPortail;
                if (current != null) {
                    List<ShortcutConfig> iList = current.getItems();
                    iList.add(cpt);
                }
            }
        } else if (localName.compareToIgnoreCase("activite") == 0) {
            if (AppConfig.isAllowedName("maincourante")) {
                int snum = CommonUtils.parseIntOrDefault(atts.getValue("code"), -1);
                String activ = atts.getValue("label");
                String vnom = atts.getValue("nom_valeur");
                // An empty nom_valeur is treated like a missing one and gives the two-argument
                // SortedEntry.
                if (vnom != null && vnom.length() > 0) {
                    this.activities.add(new SortedEntry(snum, activ, vnom));
                } else {
                    this.activities.add(new SortedEntry(snum, activ));
                }
            }
        } else if (localName.compareToIgnoreCase("evenementList") == 0) {
            if (AppConfig.isAllowedName("codeevent")) {
                int key = atts.getValue("key").codePointAt(0);
                String label = atts.getValue("label");
                String description = atts.getValue("description");
                String tags = orDefaultDisplay(atts.getValue("affichage"));
                SectionShortcut s = new SectionShortcut(key, label, description, tags);
                shortcutRow = s;
                this.currentEventGroup = s;
                this.items.add(shortcutRow);
            }
        } else if (localName.compareToIgnoreCase("evenement") == 0) {
            if (AppConfig.isAllowedName("codeevent")) {
                String label = atts.getValue("label");
                int num = CommonUtils.parseIntOrDefault(atts.getValue("code"), -1);
                SectionShortcut sectionShortcut = this.currentEventGroup;
                if (sectionShortcut != null) {
                    sectionShortcut.getChildren().add(new SimpleSortedEntry(num, label));
                }
            }
        } else if (localName.compareToIgnoreCase("module") == 0) {
            // Here the check uses the element's own id_module, and the attributes, including the
            // required key, are read before it. As a result, a missing key throws even for a
            // module that would be skipped.
            int key = atts.getValue("key").codePointAt(0);
            String label = atts.getValue("label");
            String module = atts.getValue("id_module");
            String params = atts.getValue("params");
            String tags = orDefaultDisplay(atts.getValue("affichage"));
            boolean highlighted = CommonUtils.toBoolean(atts.getValue("actifOnLongClick"), false);
            // The default passed for actifOnShortClick is !highlighted. With neither attribute,
            // the module is not highlighted and is visible; with only actifOnLongClick="true",
            // visible becomes false.
            boolean visible = CommonUtils.toBoolean(atts.getValue("actifOnShortClick"), !highlighted);
            if (AppConfig.isAllowedName(module)) {
                ModuleShortcut m = new ModuleShortcut(key, label, module, tags, params);
                shortcutRow = m;
                m.setHighlighted(highlighted);
                m.setVisible(visible);
                this.items.add(shortcutRow);
            }
        } else if (localName.compareToIgnoreCase("appelRapideList") == 0) {
            if (AppConfig.isAllowedName("jalnevia")) {
                String k = atts.getValue("key");
                // Here the key is optional: a missing or empty value gives -1 instead of throwing.
                int key = (k == null || k.length() <= 0) ? -1 : k.codePointAt(0);
                String label = atts.getValue("label");
                String description = atts.getValue("description");
                String tags = orDefaultDisplay(atts.getValue("affichage"));
                TileShortcut t = new TileShortcut(key, label, description, tags);
                shortcutRow = t;
                this.items.add(shortcutRow);
            }
        } else if (localName.compareToIgnoreCase("appel") == 0) {
            if (AppConfig.isAllowedName("jalnevia")) {
                String k = atts.getValue("key");
                int key = (k == null || k.length() <= 0) ? -1 : k.codePointAt(0);
                String label = atts.getValue("label");
                String hint = atts.getValue("hint");
                String issi = atts.getValue("issi");
                String callType = atts.getValue("type");
                String tags = orDefaultDisplay(atts.getValue("affichage"));
                ShortcutItem sc = new ShortcutItem(key, label, hint, issi, callType, tags);
                shortcutRow = sc;
                this.items.add(shortcutRow);
            }
        } else if (localName.compareToIgnoreCase("interne") == 0) {
            // interne elements are not checked with isAllowedName. Their visibility is always the
            // inverse of actifOnLongClick, with no actifOnShortClick attribute read.
            String k = atts.getValue("key");
            int key = (k == null || k.length() <= 0) ? -1 : k.codePointAt(0);
            String label = atts.getValue("label");
            String action = atts.getValue("action");
            String params = atts.getValue("params");
            String tags = orDefaultDisplay(atts.getValue("affichage"));
            boolean highlighted = CommonUtils.toBoolean(atts.getValue("actifOnLongClick"), false);
            ActionShortcut a = new ActionShortcut(key, label, action, params, tags);
            a.setHighlighted(highlighted);
            a.setVisible(!highlighted);
            this.items.add(a);
        } else if (localName.compareToIgnoreCase("legende") == 0) {
            // legende elements are not checked either; type and params are kept as given.
            String type = atts.getValue("type");
            String params = atts.getValue("params");
            SpacerShortcut f = new SpacerShortcut(type, params);
            this.items.add(f);
        } else if (localName.compareToIgnoreCase("keytosend") == 0) {
            if (AppConfig.isAllowedName("jalnevia")) {
                // The attributes are passed whole, and ColoredKeyShortcut reads them itself.
                ColoredKeyShortcut c = new ColoredKeyShortcut(atts);
                this.items.add(c);
            }
        } else if (localName.compareToIgnoreCase("filtreTorlania") == 0) {
            // The key is required, as for status. A new filtreTorlania replaces the previous
            // current filter, and each filter is added to items when its end tag is read.
            int key = atts.getValue("key").codePointAt(0);
            String label = atts.getValue("label");
            String tags = orDefaultDisplay(atts.getValue("affichage"));
            boolean highlighted = CommonUtils.toBoolean(atts.getValue("actifOnLongClick"), false);
            boolean visible = CommonUtils.toBoolean(atts.getValue("actifOnShortClick"), !highlighted);
            // Built here but not yet added to items; see endElement.
            this.currentFilter = new SynopticShortcut(key, label, tags);
            this.currentFilter.setHighlighted(highlighted);
            this.currentFilter.setVisible(visible);
        } else if (localName.compareToIgnoreCase("etat") == 0 && this.currentFilter != null) {
            // An etat is handled only once a filter exists. Integer.parseInt throws
            // NumberFormatException on a missing or non-numeric id, icone or
            // epaisseurExtremitesZone, so the error is logged and the whole etat is skipped. The
            // string attributes are passed on as they are, possibly null.
            try {
                int id = Integer.parseInt(atts.getValue("id"));
                int icon = Integer.parseInt(atts.getValue("icone"));
                String zi = atts.getValue("filtreZI");
                String atype = atts.getValue("filtreAmaType");
                String amasql = atts.getValue("filtreAma");
                String borneType = atts.getValue("typeBorne");
                int siz = Integer.parseInt(atts.getValue("epaisseurExtremitesZone"));
                this.currentFilter.addFilter(id, icon, zi, atype, amasql, borneType, siz);
            } catch (NumberFormatException err) {
                GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), err, "");
            }
        } else if (localName.compareToIgnoreCase("empty") == 0) {
            // Not checked with isAllowedName; KeyboardKeyShortcut reads the attributes itself.
            KeyboardKeyShortcut k = new KeyboardKeyShortcut(atts);
            this.items.add(k);
        }
        // Also reached for unrecognised elements, so the text buffer is cleared at every start
        // tag.
        this.text = "";
    }

    @Override // org.xml.sax.ContentHandler
    public void startPrefixMapping(String prefix, String uri) {
    }
}
