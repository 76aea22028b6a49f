/*
 * Builds the list of zone descriptions for the current position and fires it as EVT_CZAD_NEW_LIST.
 * While scroll mode is on and a scroll position has been received, that position is used.
 * Otherwise the geolocation is used if it reports a valid fix. A list is built on each position
 * event while pkActive is true, and when activation is switched on. Scroll events only store state
 * for the next build, and onStart must have fetched the three modules before events arrive.
 */
package zones;

import app.cache2.Command;
import app.calc.PositionTracker;
import app.torlania.TorlaniaAutoController;
import app.torlania.TorlaniaPosition;
import app.tracker.GeolocData;
import app.module.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZadListUpdater extends Module
{
	private ZadTableManager zadModule;
	private PositionTracker pkModule;
	private TorlaniaAutoController synopticModule;
	boolean pkActive;
	private TorlaniaPosition pkPosition;
	private boolean scrollMode = false;

	private void buildZadList()
	{
		int num;
		Integer pr[];

		if (scrollMode && pkPosition != null)
		{
			num = pkPosition.getNumber();
			pr = pkPosition.getBornes();
		}
		else
		{
			GeolocData data = pkModule.getGeolocation();

			if (data.isPositionOk())
			{
				num = data.getNumAuto();
				pr = data.getPrPair();
			}
			else
			{
				num = -1;
				pr = null;
			}
		}

		// -1 marks no usable position, so no event fires and listeners keep their previous list.
		if (num > -1)
		{
			List<ZadEntry> lst = zadModule.findZadsAt(num, pr);
			List<ZadInfo> newLst = new ArrayList<>(lst.size());

			for (ZadEntry entry : lst)
			{
				ZadTableManager.ZadType type = zadModule.getZadType(entry.type);

				// Zones whose type code is absent from the type table are left out.
				if (type != null)
				{
					newLst.add(new ZadInfo(type.getDescription(),
										   entry.name,
										   type.getBackgroundColor(),
										   type.getTextColor()));
				}
			}

			notifyEvent("EVT_CZAD_NEW_LIST", "EVT_CZAD_ZAD_INFOS_LIST", newLst);
		}
	}

	@Override
	public void onEvent(Object source, String code, Map<String, Object> arguments)
	{
		if (source != zadModule)
		{
			if (source == synopticModule)
			{
				if (code.equalsIgnoreCase("GSYN_AC_SCROLL_MODE_CHANGE"))
				{
					scrollMode = (Boolean) arguments.get("GSYN_AC_SCROLL_MODE_CHANGE_PARAM_ACTIVATED");
				}
				else if (code.equalsIgnoreCase("GSYN_AC_MAJ_PK_SCROLL"))
				{
					pkPosition = (TorlaniaPosition) arguments.get("GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION");
				}
			}
			else
			{
				if (source == pkModule)
				{
					if (code.equals("GPK_NEW_POSITION") && pkActive)
					{
						buildZadList();
					}
				}
				else
				{
					// Any source other than the three modules may switch pkActive through
					// CHGT_ETAT; switching it on builds a list at once.
					if (code.equals("CHGT_ETAT"))
					{
						pkActive = (Boolean) arguments.get("PARAMETRE_ACTIF");
						if (pkActive)
						{
							buildZadList();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onTick()
	{

	}

	@Override
	protected void onCommand(Command parameters)
	{

	}

	@Override
	protected void onStop()
	{

	}

	@Override
	protected boolean onStart()
	{
		pkModule = (PositionTracker) getModule("gestionpk");
		pkModule.addListener(this);

		zadModule = (ZadTableManager) getModule("gestionzad");
		zadModule.addListener(this);

		synopticModule = (TorlaniaAutoController) getModule("gestionsynoptiqueauto");
		synopticModule.addListener(this);

		return true;
	}
}
