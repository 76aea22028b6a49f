/*
 * Loads AMA rows from the local AMA table into per-num_auto lists, which are sorted once loading
 * ends, plus an index by id_ama; the subclass's isDisplayedType decides which rows are kept. On
 * ACTION_NEW_POSITION, drawAmas takes the list for the position number, keeps the entries that
 * overlap the window between the WindowAllocator's two ranges, computes icon positions and records
 * them in drawnMarks. draw paints drawnMarks, and ACTION_ON_CLICK searches the same list to fire a
 * dialog event listing the hits and their linked AMAs. configure must run first: it fixes
 * reverseDirection, the selected types, the type styles and the loaded data.
 */
package app.torlania;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.config3.ConfigListener;
import app.layer.BitmapLayer;
import app.layer.Layer;
import app.log.LogListener;
import app.mission.PkConverter;
import app.text.CommonUtils;
import app.text.NumberComparator;
import fr.evvolia.king.AppLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Couche AMA : cette couche affiche les AMA sur le torlania à partir de la table AMA téléchargée dans
 * la base locale
 */
public abstract class AmaLayer extends Layer {

    // Table de correspondance entre les id_type de la table AMA et un AmaType
    private final Map<Integer, AmaType> amaStyles = new TreeMap<>();
    // Les listes d'AMA chargées, rangées par num_auto, triées au chargement
    private final Map<Integer, List<AmaDef>> amaListsByNum = new TreeMap<>();
    // Les AMA indexées par id_ama, pour retrouver les AMA associées
    private final Map<String, AmaDef> amaById = new TreeMap<>();
    // Les icones et la position des AMAS déjà tracées pour détecter les conflits visuels
    private final List<DrawnAma> drawnMarks = new ArrayList<>();
    // Les types d'AMAS à afficher
    private Set<Integer> selectedTypes = null;
    /**
     * Copied from the allocator in configure; it flips which screen half a click maps to and which
     * way avoidOverlap pushes icons.
     */
    private boolean reverseDirection;

    // =====================================================================================================
    // Construction
    // =====================================================================================================
    /**
     * Adaptation des pk en positions écran ! Autant le faire tout de suite
     *
     * @param pk        le num_auto des AMA à tracer
     * @param kindScale le sens de circulation, rien n'est tracé si 0
     */
    private void drawAmas(int pk, byte kindScale, Integer[] advSync) {

        WindowAllocator myScale = (WindowAllocator) sizeSource;
        // Cleared before anything else, so a zero direction or an unknown number leaves no marks
        // to draw or click.
        drawnMarks.clear();
        if (kindScale != 0) {
            Integer[] primaryWin = myScale.getPrimaryRange();
            Integer[] secondaryWin = myScale.getSecondaryRange();
            Integer[] pkMax;
            Integer[] pkMin;
            // Orders the two window ranges so that pkMin is the lower one, whichever way the
            // allocator reports them.
            if (PkConverter.comparePk(primaryWin, secondaryWin) > 0) {
                pkMax = primaryWin;
                pkMin = secondaryWin;
            } else {
                pkMax = secondaryWin;
                pkMin = primaryWin;
            }

            if (amaListsByNum.containsKey(pk)) {
                List<AmaDef> amas;
                // Only the lookup is locked; the list itself is then walked without the lock.
                synchronized (amaListsByNum) {
                    amas = amaListsByNum.get(pk);
                }

                // Relies on the order set by the sort at the end of loadAmas: once an entry starts
                // past pkMax the loop breaks, so later entries are never examined.
                for (AmaDef ama : amas) {
                    // On ne recalcule les positions depuis la pk que si la pk apparaît dans la fenêtre
                    if (PkConverter.comparePk(ama.getPk(), pkMin) >= 0 && PkConverter.comparePk(ama.getPrDebut(), pkMax) <= 0
                            && isTypeSelected(ama.getIdType())) {
                        int yy = myScale.computeSlot(ama.getPrDebut(), (byte)ama.getSens());
                        // The last argument is true when the entry's direction equals the current
                        // travel direction, which picks the side used in computeLabelX.
                        int xcaption = computeLabelX(yy, ama, ama.getSens() == kindScale);
                        Bitmap bm = AmaType.getIcone(amaStyles, ama, kindScale);

                        if (bm != null) {
                            DrawnAma drawn;
                            // Positionnement de l'icône d'AMA
                            if (PkConverter.comparePk(ama.getPrDebut(), ama.getPk()) == 0) { // Ama franche
                                // Centres the icon on (xcaption, yy): a 32x32 bitmap with xcaption
                                // 100 and yy 200 gets top-left (84, 184).
                                int yybm = yy - bm.getHeight()/2;
                                int xxbm = xcaption - bm.getWidth()/2;
                                // Entries flagged by isFixedPosition keep their computed x; the
                                // others are shifted sideways past icons already placed.
                                if (!ama.getSelected()) xxbm = avoidOverlap(bm, xxbm, yybm, ama.getSens() == kindScale);
                                drawn = new DrawnAma(ama, xxbm, yybm, bm);
                            } else { // Ama par tronçon
                                int yyto = myScale.computeSlot(ama.getPk(), (byte)ama.getSens()); // Position des pk entre pr début et pr fin
                                int xxto = computeLabelX(yyto, ama, ama.getSens() == kindScale);
                                drawn = new DrawnAma(ama, xcaption, yy, bm);
                                // The second point makes draw stretch the bitmap between the two
                                // positions instead of drawing it at one spot.
                                drawn.setBounds(xxto, yyto);
                            }
                            drawnMarks.add(drawn);
                            // Keeps drawnMarks ordered by x, which avoidOverlap relies on when it
                            // walks the list forward or backward.
                            Collections.sort(drawnMarks); // Pour pouvoir cliquer
                        }
                    }
                    if (PkConverter.comparePk(ama.getPrDebut(), pkMax) > 0) break; // Plus de pk à afficher
                }
            }
        }
    }

    /**
     * TPC mode uses the allocator's middle edge whatever the direction; CENTER and any other mode
     * ask the allocator for a low or high estimate depending on isIncreasing. Modes are compared
     * ignoring case.
     */
    private int computeLabelX(int targetOnScreen, AmaDef ama, boolean isIncreasing) {
        WindowAllocator myScale = (WindowAllocator) sizeSource;
        int xx;

        if (ama.getMode().equalsIgnoreCase("TPC")) xx = myScale.getMidEdge(0);
        else if (ama.getMode().equalsIgnoreCase("CENTER")) xx = isIncreasing ? myScale.estimateLow(targetOnScreen, 1, 2) : myScale.estimateHigh(targetOnScreen, 1, 2);
        else xx = isIncreasing ? myScale.estimateWithOffset(targetOnScreen, -1, 0, 10) : myScale.estimateHigh(targetOnScreen, -1, 0);
        return xx;
    }

    // =====================================================================================================
    // Chargement = lecture de la table AMA
    // =====================================================================================================

    /**
     * Lit la table AMA locale : les AMA sont rangées par num_auto puis triées, et indexées par id_ama.
     */
    private void loadAmas() {
        int nb = 0;
        try {
            // All three collections are emptied first, so a reload replaces the previous data
            // rather than merging with it.
            amaListsByNum.clear();
            drawnMarks.clear();
            amaById.clear();
            // Lecture de la table AMA
            ResultSet rs = Database.query("select * from evvolia$locale_table_ama");
            if (rs != null) {
                while (rs.next()) {

                    int tt = rs.getInt("affichage");
                    // A null affichage counts as 1, so such rows pass any subclass test that
                    // accepts 1.
                    if (rs.wasNull()) tt = 1;
                    if (isDisplayedType(tt)) {
                        // Récupération de la liste des Amas associée au num_auto, si elle n'existe pas, on la crée
                        List<AmaDef> amaList = amaListFor(rs.getInt("num_auto"));

                        // Récupération des valeurs
                        Integer[] pr = new Integer[2];
                        pr[0] = rs.getInt("pr_debut_km");
                        pr[1] = rs.getInt("pr_debut_m");
                        AmaDef ama = new AmaDef(pr);
                        // An end PR is recorded only when both its km and m parts are above -1;
                        // otherwise the entry keeps just its start PR.
                        if ((rs.getInt("pr_fin_km") > -1) && rs.getInt("pr_fin_m") > -1) {
                            pr = new Integer[2];
                            pr[0] = rs.getInt("pr_fin_km");
                            pr[1] = rs.getInt("pr_fin_m");
                            ama.setPkOverride(pr);
                        }
                        String idAma = rs.getString("id_ama");
                        ama.setIdType(rs.getInt("typeid"));
                        ama.setSens(rs.getInt("sens"));
                        String mode = rs.getString("position");
                        ama.setMode(mode);
                        ama.setShortName(rs.getString("description"));
                        ama.setLongName(rs.getString("fichier_doc"));
                        String s = rs.getString("fixe");
                        ama.setSelected(isFixedPosition(s, mode));
                        s = rs.getString("cliquable");
                        ama.setVisible(CommonUtils.toBoolean(s, true));
                        ama.setNote(idAma);
                        s = rs.getString("ama_associated");
                        ama.setModules(s);
                        amaList.add(ama);
                        // Rows with a null or empty id_ama are drawn but cannot be found as linked
                        // AMAs; when an id repeats, the last row read wins.
                        if (idAma != null && !idAma.equals("")) amaById.put(idAma, ama);
                        nb++; // Pour les stats
                    }
                }
                // Each list is sorted only after every row has been read, which gives drawAmas the
                // order its early break depends on.
                synchronized (amaListsByNum) {
                    Collection<List<AmaDef>> cltd = amaListsByNum.values();
                    for (List<AmaDef> ld : cltd) {
                        Collections.sort(ld);
                    }
                }
                rs.close();
            }
        } catch (SQLException e) {
            // On a SQL error the rows read so far stay loaded, and the count logged next covers
            // only those rows.
            AppLogger.logExceptionInfo(LogListener.LogLevel.erreur, getClass().getName(), e, "Pb à la lecture de la table Ama");
        }
        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Table Ama chargée (" + nb + " définitions) pour le module " + moduleName(), 0);
    }

    private AmaDef findAmaById(String idA) {
        return amaById.get(idA);
    }

    /**
     * Returns the existing list for this number or creates and registers an empty one, all under
     * the same lock that readers use.
     */
    private List<AmaDef> amaListFor(int itemPr) {
        List<AmaDef> result;
        synchronized (amaListsByNum) {
            if (!amaListsByNum.containsKey(itemPr)) {
                result = new ArrayList<>();
                amaListsByNum.put(itemPr, result);
            } else {
                result = amaListsByNum.get(itemPr);
            }
        }
        return result;
    }

    // =====================================================================================================
    // Handlers pour la config runtime
    // =====================================================================================================
    private boolean isFixedPosition(String sfixed, String smode) {
        // With no "fixe" value, only TPC mode counts as fixed; otherwise the value must equal
        // "oui", ignoring case.
        boolean fixed;
        if (sfixed == null || sfixed.equals("")) fixed = smode.equalsIgnoreCase("TPC");
        else fixed = sfixed.equalsIgnoreCase("oui");
        return fixed;
    }

    /**
     * Returns null when TORLANIA_AMA_TYPE_AFFICHAGE is unset, which shows every type. The
     * NON_SELECT list is appended only when the display list exists. Negative or unparsable
     * entries are dropped, so "3,5" plus "7,x" gives {3, 5, 7}. If every entry is dropped the set
     * is empty and no type is shown.
     */
    public static Set<Integer> loadSelectedTypes() {
        Set<Integer> typesAll = null;
        String sa = ConfigStore.getString("TORLANIA_AMA_TYPE_AFFICHAGE", null);
        String sna = ConfigStore.getString("TORLANIA_AMA_TYPE_NON_SELECT", null);
        StringBuilder ls = new StringBuilder();
        if (sa != null) {
            ls.append(sa);
            if (sna != null) {
                ls.append(",");
                ls.append(sna);
            }
        }
        if (ls.length() > 0) {
            typesAll = new TreeSet<>();
            String[] tc = ls.toString().split(",");
            if (tc != null && tc.length > 0) {
                for (String t : tc) {
                    int it = CommonUtils.parseIntOrDefault(t, -1);
                    if (it > -1) typesAll.add(it);
                }
            }
        }
        return typesAll;
    }

    /**
     * A null selection shows every type. Otherwise the type must be known in amaStyles and its
     * family id, not the type id, must be in the set: with the set {3}, a type whose family is 3
     * is shown and an unknown type is hidden.
     */
    public boolean isTypeSelected(int idtype) {
        boolean sel = true;
        if (selectedTypes != null) {
            if (amaStyles.containsKey(idtype)) {
                AmaType amty = amaStyles.get(idtype);
                sel = selectedTypes.contains(amty.getFamilleId());
            } else sel = false;
        }
        return sel;
    }

    /**
     * Applied to the affichage column while loading, so it filters rows before they enter any
     * list.
     */
    protected abstract boolean isDisplayedType(int tt);
    protected abstract String moduleName();

    // =====================================================================================================
    // Callbacks de rafraichissement
    // =====================================================================================================
    @Override
    protected void configure(Map<String, Object> parameters) {
        WindowAllocator myScale = (WindowAllocator) sizeSource;
        reverseDirection = myScale.isReversed();
        // Only a change to the display list reloads the selection; other keys are ignored by this
        // listener.
        ConfigStore.registerListener(context, new ConfigListener() {
            @Override
            public void onChanged(String code) {
                if (code.equals("TORLANIA_AMA_TYPE_AFFICHAGE"))
                    selectedTypes = loadSelectedTypes(); // Gestion dynamique des types sélectionnés
            }
        });
        selectedTypes = loadSelectedTypes();
        // Styles must be loaded before any drawing, since isTypeSelected and AmaType.getIcone read
        // amaStyles.
        AmaType.loadTypes(context, amaStyles);
        loadAmas();

    }
    @Override
    public void rebuild() {}

    @Override
    public void handleEvent(String event, Map<String, Object> parameters) {
        if (event.equals("ACTION_NEW_POSITION")) {
            long t1 = System.currentTimeMillis();
            TorlaniaPosition synoPosition = (TorlaniaPosition) parameters.get("ACTION_PARAM_POSITION");
            // A missing or invalid position empties the marks, so the redraw below shows no AMA
            // rather than stale ones.
            if (synoPosition != null && synoPosition.isValid()) {
                byte sens = (byte) synoPosition.getSens();
                Integer[] advSens = synoPosition.getBornes();
                drawAmas(synoPosition.getNumber(), sens, advSens);
            } else {
                drawnMarks.clear();
            }
            redraw();
            long t2 = System.currentTimeMillis();
            GlobalLogger.logWithCode(LogListener.LogLevel.debug, getClass().getName() + " -> Mise a jour de la couche AMA en " + (t2 - t1) + " ms. " + drawnMarks.size() + " AMA tracees.", 5);
        } else if (event.equals("ACTION_RELOAD_TYPE_AMA")) {
            // Only the styles are refreshed; marks already placed keep their icons until the next
            // position event.
            AmaType.loadTypes(context, amaStyles);
        } else if (event.equals("ACTION_RELOAD_AMA")) {
            loadAmas();
        } else if (event.equals("ACTION_ON_CLICK")) {
            int xx = (Integer) parameters.get("ACTION_ON_CLICK_PARAM_X");
            int yy = (Integer) parameters.get("ACTION_ON_CLICK_PARAM_Y");
            WindowAllocator myScale = (WindowAllocator) sizeSource;
            boolean level1;

            // level1 is true for a click on the right of the middle edge, or on the left or on it
            // when the direction is reversed.
            if (reverseDirection) level1 = xx <= myScale.getMidEdge(0);
            else level1 = xx > myScale.getMidEdge(0);
            List<DrawnAma> toProcess = new ArrayList<>();
            for (DrawnAma drawn : drawnMarks) {
                // Measures the Euclidean distance from the click to the mark's stored top-left
                // point, not to the icon's centre.
                if (Math.sqrt(Math.pow(xx - drawn.x, 2) + Math.pow(yy - drawn.y, 2)) <= clickRadius()) {
                    // Filtrage par niveau suivant le sens de la flèche
                    int dsens = drawn.ama.getSens();
                    // On one half only marks whose direction equals the allocator's kind match, on
                    // the other half only the others, and a mark must also be clickable.
                    boolean level2 = (level1 ? dsens == myScale.kind : dsens != myScale.kind) && drawn.ama.getVisible();
                    if (level2) toProcess.add(drawn);
                }
            }
            int nb = toProcess.size();
            ItemList datas = new ItemList(myScale.kind);
            for (int i = 0; i < nb; i++) {
                DrawnAma drawn = toProcess.get(i);
                AmaDef ama = drawn.ama;
                datas.add(ama.getPrDebut(), new BitmapDrawable(context.getResources(), drawn.bitmap), ama.getShortName(), ama.getLongName());
                // Each hit is followed by its linked AMAs; ids that are not in the index are
                // skipped, and a linked icon is chosen from its own direction.
                for (String idA : ama.getModules()) {
                    AmaDef linked = findAmaById(idA);
                    if (linked != null)
                        datas.add(linked.getPrDebut(), new BitmapDrawable(context.getResources(), AmaType.getIcone(amaStyles, linked, (byte) linked.getSens())), linked.getShortName(), linked.getLongName());
                }
            }
            // Fired even when nothing was hit, in which case the data list is empty.
            fireEvent("ACTION_SHOW_SYN_DIALOG", "ACTION_SHOW_SYN_DIALOG_PARAM_DATA", datas);
        }
    }

    @Override
    protected void onBufferCreated(BitmapLayer buffer) {
        super.onBufferCreated(buffer);
    }

    // Trace des AMA
    @Override
    protected void draw(BitmapLayer buffer) {
        if (drawnMarks.size() > 0) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            for (DrawnAma drawn : drawnMarks) {
                if (drawn.bitmap != null) {
                    // Marks given a second point are stretched over the rectangle from (x + 50, y)
                    // to (xx + 50, yy); the others are drawn unscaled with their top-left at (x,
                    // y).
                    if ((drawn.xx != null) || (drawn.yy != null)) {
                        Rect dest = new Rect(drawn.x + 50, drawn.y, drawn.xx + 50, drawn.yy);
                        Rect src = new Rect(0, 0, drawn.bitmap.getWidth(), drawn.bitmap.getHeight());
                        buffer.getCanvas().drawBitmap(drawn.bitmap, src, dest, p);
                    } else {
                        buffer.getCanvas().drawBitmap(drawn.bitmap, drawn.x, drawn.y, p);
                    }
                }
            }
        }
    }

    /**
     * Walks the placed marks in x order forward, pushing the icon right past each one it overlaps,
     * or backward, pushing it left. Both tests include a 1 px margin. Example: a 20 px icon at x
     * 100 meeting a mark at x 95 that is 20 px wide moves to 95 + 20 + 1 = 116. Marks after the
     * one that caused the shift are still checked against the new x.
     */
    protected int avoidOverlap(Bitmap bm, int x, int y, boolean sens) {
        DrawnAma[] marks = drawnMarks.toArray(new DrawnAma[0]);

        if ((sens && !reverseDirection) || (!sens && reverseDirection)) {
            for (int i = 0; i < marks.length; i++) {
                DrawnAma drawn = marks[i];
                if (x <= (drawn.x + drawn.bitmap.getWidth() + 1) && (x + bm.getWidth()) >= drawn.x) {
                    if (y <= (drawn.y + drawn.bitmap.getHeight() + 1) && (y + bm.getHeight()) >= drawn.y) {
                        x = drawn.x + drawn.bitmap.getWidth() + 1;
                    }
                }
            }
        } else {
            for (int i = marks.length - 1; i >= 0; i--) {
                DrawnAma drawn = marks[i];
                if (x <= (drawn.x + drawn.bitmap.getWidth() + 1) && (x + bm.getWidth()) >= drawn.x) {
                    if (y <= (drawn.y + drawn.bitmap.getHeight() + 1) && (y + bm.getHeight()) >= drawn.y) {
                        x = drawn.x - bm.getWidth() - 1;
                    }
                }
            }
        }
        return x;
    }

    /**
     * The width is divided by 3 in integer arithmetic before being widened, so a width of 100
     * gives a radius of 33.0.
     */
    protected double clickRadius() {
        return sizeSource.getWidth()/3;
    }
    // =====================================================================================================
    // Objets auxiliaires
    // =====================================================================================================
    private class DrawnAma implements Comparable<DrawnAma> {

        /**
         * For a point AMA, x and y are the icon's top-left corner; for a spanning AMA they are its
         * start point, and xx and yy, set through setBounds, are the end point.
         */
        private final AmaDef ama;
        private final int x;
        private final int y;
        private final Bitmap bitmap;
        private Integer xx = null;
        private Integer yy = null;


        public DrawnAma(AmaDef ama, int x, int y, Bitmap bitmap) {
            this.ama = ama;
            this.x = x;
            this.y = y;
            this.bitmap = bitmap;
        }

        @Override
        public int compareTo(DrawnAma o) {
            // Orders by x only, so marks at the same x compare as equal whatever their y.
            return NumberComparator.compare(x, o.x);
        }

        public void setBounds(int x, int y) {
            xx = x;
            yy = y;
        }
    }
}
