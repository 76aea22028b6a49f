/*
 * Holds one zone row: road number, start and end positions as km and m pairs, type and name;
 * entries sort by start position.
 */
package zones;

import app.mission.PkConverter;

public class ZadEntry implements Comparable<ZadEntry>
{
	public int num;
	public Integer startPosition[];
	public Integer endPosition[];
	public String type;
	public String name;

    {
        startPosition = new Integer[2];
        endPosition = new Integer[2];
    }

    @Override
	public int compareTo(ZadEntry o)
	{
		return PkConverter.comparePk(startPosition, o.startPosition);
	}
}
