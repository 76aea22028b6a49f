/*
 * Supplies fallback style values through PropertyReader by matching the key against fixed string
 * literals. Any key gets the same font file name. Known keys map to fixed colours and font sizes,
 * and unknown keys get a default.
 */
package app.config;

import android.graphics.Color;

import app.callback.PropertyReader;

/**
 * Fournisseur de propriétés de style de secours (défauts).
 */
public class DefaultStyleProvider implements PropertyReader {

	@Override
	public String getString(String key) {
		// The key is ignored, so every key, including null, returns this same font file name.
		return "defaultFontFamilly.ttf";
	}

	@Override
	public Integer getInteger(String key) {
		// Calling equals on the literal lets a null key fall through every branch to the gray
		// default without an exception.
		if ("fond_torlania_bas".equals(key)) {
			return Color.rgb(100, 100, 100);
		} else if ("fond_torlania_haut".equals(key)) {
			return Color.rgb(120, 120, 120);
		} else if ("color_chaussee_bas".equals(key)) {
			return Color.rgb(150, 150, 150);
		} else if ("color_chaussee_haut".equals(key)) {
			return Color.rgb(80, 80, 80);
		} else if ("color_chaussee_bas_bau".equals(key)) {
			return Color.rgb(150, 150, 150);
		} else if ("color_chaussee_haut_bau".equals(key)) {
			return Color.rgb(80, 80, 80);
		} else if ("color_flu".equals(key)) {
			// The alpha of 128 makes this colour about half transparent, unlike the opaque
			// Color.rgb values.
			return Color.argb(128, 0, 64, 128);
		} else if ("color_flu_in_flu".equals(key)) {
			return Color.argb(128, 255, 46, 46);
		} else if ("color_tpc_right".equals(key)) {
			return Color.DKGRAY;
		} else if ("color_tpc_left".equals(key)) {
			return Color.LTGRAY;
		} else if ("color_bord_autoroute".equals(key)) {
			return Color.rgb(115, 115, 115);
		} else if ("color_fond_texte_legende_pk".equals(key)) {
			return Color.rgb(0, 0, 0);
		} else if ("color_position".equals(key)) {
			return Color.rgb(255, 0, 0);
		} else if ("color_position_in_scroll_mode".equals(key)) {
			return Color.rgb(0, 128, 255);
		} else if ("color_texte_legende_zone_ombre".equals(key)) {
			return Color.rgb(255, 255, 255);
		} else if ("color_torlania_quadrillage".equals(key)) {
			return Color.DKGRAY;
		}
		else {
			// Any unlisted key, or null, is painted gray.
			return Color.GRAY;
		}
	}

	@Override
	public int getInt(String key) {
		if ("font_size_borne_text".equals(key)) {
			return 15;
		} else if ("font_size_flu_text".equals(key)) {
			return 12;
		} else if ("font_size_flu_hors_zone_text".equals(key)) {
			return 28;
		} else if ("font_size_legend_text".equals(key)) {
			return 15;
		}
		else {
			// Unrecognized keys and null get 24, which is larger than every listed size except 28.
			return 24;
		}
	}
}
