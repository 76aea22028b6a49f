/*
 * Drives two panel outputs and mirrors them into three 8-bit port arrays, which are sent as an
 * "ETAT:" text line. setLightState changes an output's state index, stamps its time and saves it.
 * tick copies the state into the port bits only once tempoNanos has passed, then publishes.
 * Twilight changes, setEnabled and the luminosity setting end in onLuminosityChanged, which
 * re-picks the strength of output 0 while it is on. start must run first: it builds the outputs,
 * restores their saved states and sets started, which setLightState checks.
 */
package app.lightpanel;

import android.content.ContextWrapper;

import java.util.Map;
import java.util.TreeMap;

import app.cache2.GlobalLogger;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.text.CommonUtils;
import app.twilight.DayNightListener;
import app.twilight.TwilightManager;
import app.twilight.TwilightState;

public class PenetrationLightController extends LightController
{
	private TwilightManager dayNightTimer;
	private ContextWrapper context;
	private int delayMs = 5000;
	/**
	 * Output id to state, filled with ids 0 and 1 in start; saveState and tick walk it in id
	 * order.
	 */
	private Map<Integer, OutputState> outputs = new TreeMap<>();
	/**
	 * Port index 0, 1, 2, printed as PORTA, PORTB, PORTC, each with 8 bits; only ports 1 and 2 are
	 * written here.
	 */
	private Map<Integer, boolean[]> portStates = new TreeMap<>();
	private int lastStatus = 0;
	/**
	 * Delay before a changed state reaches the port bits: the stored value times one billion, so
	 * the default 2 gives 2,000,000,000 ns.
	 */
	private long tempoNanos = ConfigStore.getStoredInt("PARAM_CMD_PANNEAU_TEMPO_SORTIE_CMD_S", 2)
							  * 1_000_000_000L;
	private String stateText = "";
	private boolean stateDirty = false;
	private long nextTickNanos = 0;
	private boolean isNight = false;
	/**
	 * Set by the twilight listener and consumed by tick, which then runs onLuminosityChanged;
	 * pendingRefresh works the same way for setEnabled.
	 */
	private boolean pendingLightChange = false;
	private boolean started = false;
	private boolean firstTick = true;
	private boolean pendingRefresh = false;
	private boolean active = false;
	private int luminosityMode = 0;

	private class OutputState
	{
		int state = 0;
		/**
		 * Time of a change still waiting for tick to apply it; 0 means nothing is pending.
		 */
		long stateTimeNanos = 0;

		final int id;
		final int cycleLength;

		public OutputState(int id, int cycleLength)
		{
			this.id = id;
			this.cycleLength = cycleLength;
		}

		public int getState()
		{
			return state;
		}

		public long getStateTime()
		{
			return stateTimeNanos;
		}

		/**
		 * Wraps at cycleLength, so with 4 the sequence is 0, 1, 2, 3, 0; the new timestamp makes
		 * tick apply it after tempoNanos.
		 */
		public void advance()
		{
			state = (state + 1) % cycleLength;
			stateTimeNanos = System.nanoTime();
		}

		public void setState(int state)
		{
			this.state = state;
		}

		public void setStateTime(long stateTimeNanos)
		{
			this.stateTimeNanos = stateTimeNanos;
		}
	}

	public PenetrationLightController(ContextWrapper context, Listener listener)
	{
		super(listener);
		this.context = context;

		portStates.put(0, new boolean[8]);
		portStates.put(1, new boolean[8]);
		portStates.put(2, new boolean[8]);
	}

	/**
	 * Writes each output as "id=state," in id order, e.g. "0=2,1=3,", under the key that
	 * restoreSavedState reads.
	 */
	private void saveState()
	{
		StringBuilder stringBuilder = new StringBuilder();

		for (OutputState output : outputs.values())
		{
			stringBuilder.append(output.id).append("=").append(output.getState()).append(",");
		}

		ConfigStore.setBooleanValue("PARAM_CONFIG_ACCESSOIRE_CMD_PANNEAU_SAVED_SORTIE",
									stringBuilder.toString(),
									true);
	}

	/**
	 * Moves the periodic deadline delayMs ahead and rebuilds the text only while stateDirty is
	 * set. Runs both on schedule and right after an applied change.
	 */
	private void publishState()
	{
		nextTickNanos = CommonUtils.nanoTimePlus(delayMs);

		if (stateDirty)
		{
			stateText = buildStateString();
		}

		sendPanelText(stateText);
	}

	/**
	 * Unknown ports and bits past the array end are ignored, so callers need no range checks.
	 */
	private void setPortBit(int port, int bit, boolean value)
	{
		boolean[] bits = portStates.get(port);

		if (bits != null && bit < bits.length)
		{
			bits[bit] = value;
			stateDirty = true;
		}
	}

	// Maps an output mode to the corresponding bits of ports B and C
	private void applyMode(int outputId, int mode)
	{
		// Output 0 uses port 1 bits 2 to 5: mode 0 clears all four, 1 sets all four, 2 sets only
		// bits 4 and 5. Output 1 uses port 2 bits 0 to 2: 0 none, 1 bits 1 and 2, 2 all three, 3
		// bits 0 and 1. Other ids or modes change nothing.
		if (outputId == 0)
		{
			if (mode == 0)
			{
				setPortBit(1, 2, false);
				setPortBit(1, 3, false);
				setPortBit(1, 4, false);
				setPortBit(1, 5, false);
				return;
			}

			if (mode == 1)
			{
				setPortBit(1, 2, true);
				setPortBit(1, 3, true);
				setPortBit(1, 4, true);
				setPortBit(1, 5, true);
				return;
			}

			if (mode != 2)
			{
				return;
			}

			setPortBit(1, 2, false);
			setPortBit(1, 3, false);
			setPortBit(1, 4, true);
			setPortBit(1, 5, true);
			return;
		}

		if (outputId == 1)
		{
			if (mode == 0)
			{
				setPortBit(2, 0, false);
				setPortBit(2, 1, false);
				setPortBit(2, 2, false);
				return;
			}

			if (mode == 1)
			{
				setPortBit(2, 0, false);
				setPortBit(2, 1, true);
				setPortBit(2, 2, true);
				return;
			}

			if (mode == 2)
			{
				setPortBit(2, 0, true);
				setPortBit(2, 1, true);
				setPortBit(2, 2, true);
				return;
			}

			if (mode != 3)
			{
				return;
			}

			setPortBit(2, 0, true);
			setPortBit(2, 1, true);
			setPortBit(2, 2, false);
		}
	}

	/**
	 * Highest index first, so bits 2 and 3 set gives "00001100"; a null array gives "".
	 */
	private String bitsToString(boolean[] bits)
	{
		StringBuilder builder = new StringBuilder();

		if (bits != null)
		{
			for (int i = bits.length - 1; i >= 0; i--)
			{
				builder.append(bits[i] ? "1" : "0");
			}
		}

		return builder.toString();
	}

	private String buildStateString()
	{
		return "ETAT:"
			   + "PORTA=" + bitsToString(portStates.get(0))
			   + ","
			   + "PORTB=" + bitsToString(portStates.get(1))
			   + ","
			   + "PORTC=" + bitsToString(portStates.get(2));
	}

	private void loadLuminosityMode()
	{
		luminosityMode = ConfigStore.getStoredInt("CONFIG_ACCESSOIRE_LUMINOSITE_MODE",
												  0);
	}

	private void loadSynchroSetting()
	{
		setPortBit(1, 1,
				   ConfigStore.getStoredBoolean("PARAM_CMD_PANNEAU_SORTIE_SYNCHRONE", true));
	}

	/**
	 * True selects state 2 for output 0 and false selects state 1. Mode 0 gives true only at night
	 * while inactive, mode 2 always gives true, and other modes give false.
	 */
	private boolean isPenetrationOn()
	{
		if (luminosityMode == 0)
		{
			return isNight && !active;
		}

		return luminosityMode == 2;
	}

	/**
	 * Entries without "=", parts that parse to -1, and ids not in outputs are skipped. Restored
	 * states reach the port bits at once, with no tempo delay.
	 */
	private void restoreSavedState()
	{
		String saved = ConfigStore.getString("PARAM_CONFIG_ACCESSOIRE_CMD_PANNEAU_SAVED_SORTIE", "");

		if (saved == null || saved.isEmpty())
		{
			return;
		}

		String[] entries = saved.split(",");

		for (String entry : entries)
		{
			String[] parts = entry.split("=");

			if (parts.length > 1)
			{
				int id = CommonUtils.parseIntOrDefault(parts[0], -1);
				int state = CommonUtils.parseIntOrDefault(parts[1], -1);

				if (id != -1 && state != -1)
				{
					OutputState output = outputs.get(id);

					if (output != null)
					{
						output.setState(state);
						applyMode(id, state);
						notifyOutputState(id, state);
					}
				}
			}
		}
	}

	/**
	 * With output 0 off or absent, only the log line is written. Otherwise it switches to state 2
	 * or 1 and its time is zeroed so tick will not apply it again. The bits are applied and
	 * published at once.
	 */
	private void onLuminosityChanged()
	{
		boolean penetrationOn = isPenetrationOn();
		GlobalLogger.logWithCode(LogListener.LogLevel.info,
								 "Commande de panneau: Changement de la luminosité des feux de penetration, passage en allumé "
								 + (penetrationOn ? "fort" : "faible"),
								 lastStatus);

		OutputState output = outputs.get(0);
		if (output == null || output.getState() == 0)
		{
			return;
		}

		output.setState(penetrationOn ? 2 : 1);
		output.setStateTime(0);

		applyMode(output.id, output.getState());
		publishState();

		notifyOutputState(output.id, output.getState());
		saveState();
	}

	private void notifyOutputState(int outputId, int state)
	{
		fireEvent("EVT_CCP_STATE_NOTIFICATION",
				  "EVT_CCP_STATE_NOTIFICATION_PARAM_ID_SORTIE",
				  outputId,
				  "EVT_CCP_STATE_NOTIFICATION_PARAM_STATE",
				  state);
	}

	@Override
	public void stop()
	{
		if (dayNightTimer != null)
		{
			dayNightTimer.requestStop();
		}
	}

	@Override
	void requestStatus()
	{
	}

	@Override
	public void start()
	{
		super.start();

		outputs.put(0, new OutputState(0, 3));
		outputs.put(1, new OutputState(1, 4));

		restoreSavedState();

		ConfigStore.registerListener(context, new ConfigListener()
		{
			@Override
			public void onChanged(String key)
			{
				if (key.equals("PARAM_CMD_PANNEAU_SORTIE_SYNCHRONE"))
				{
					loadSynchroSetting();
					publishState();
				}
				else if (key.equals("CONFIG_ACCESSOIRE_LUMINOSITE_MODE"))
				{
					loadLuminosityMode();
					onLuminosityChanged();
				}
			}
		});

		loadSynchroSetting();
		loadLuminosityMode();

		// Multiplied by 60, so the default 30 becomes 1800 for setTwilightOffset.
		int offset = ConfigStore.getInt("twilight_offset", 30);
		offset *= 60;

		if (dayNightTimer != null)
		{
			dayNightTimer.requestStop();
		}

		dayNightTimer = new TwilightManager(context);
		dayNightTimer.setTwilightOffset(offset);
		dayNightTimer.addListener(new DayNightListener()
		{
			@Override
			public void onDayNightChanged(TwilightState state)
			{
				isNight = state.isNight();
				// The first update only sets the initial state
				if (!firstTick)
				{
					pendingLightChange = true;
				}
				firstTick = false;
			}
		});
		dayNightTimer.start();

		// Schedules the first publish after a short 50 rather than the full delayMs.
		nextTickNanos = CommonUtils.nanoTimePlus(50L);
		// Set last, so setLightState is refused until outputs and listeners exist.
		started = true;
	}

	@Override
	public void tick()
	{
		for (OutputState output : outputs.values())
		{
			// A nonzero time older than tempoNanos means the change is due; zeroing it first
			// applies it once. With the default tempo, a change at t is applied on the first tick
			// after t + 2 s.
			if (output.getStateTime() > 0 && output.getStateTime() + tempoNanos < System.nanoTime())
			{
				output.setStateTime(0);
				applyMode(output.id, output.getState());
				publishState();
			}
		}

		if (nextTickNanos > 0 && CommonUtils.isTimeoutElapsedNanos(nextTickNanos))
		{
			publishState();
		}

		if (pendingLightChange)
		{
			pendingLightChange = false;
			onLuminosityChanged();
		}

		if (pendingRefresh)
		{
			pendingRefresh = false;
			onLuminosityChanged();
		}
	}

	@Override
	public void applyCommand(String command)
	{
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (active != enabled)
		{
			active = enabled;
			pendingRefresh = true;
		}
	}

	@Override
	public void setLightState(int outputId)
	{
		// Ignored until start() has built the outputs.
		if (!started)
		{
			return;
		}

		// outputId must be 0 or 1, the ids built in start.
		OutputState output = outputs.get(outputId);

		// Output 0 toggles between 0 and an on state chosen by isPenetrationOn; other outputs step
		// through their cycle. The port bits follow only after the tempo, but notification and
		// saving below happen now.
		if (outputId == 0)
		{
			output.setState(output.getState() == 0 ? (isPenetrationOn() ? 2 : 1) : 0);
			output.setStateTime(System.nanoTime());
		}
		else
		{
			output.advance();
		}

		nextTickNanos = CommonUtils.nanoTimePlus(50L);

		notifyOutputState(outputId, output.getState());

		saveState();
	}
}
