/*
 * Base for loaders whose isTransient is false and whose getType is TYPE_DEFAULT.
 */
package app.flu.table;

public abstract class DefaultTable extends TableLoader{
	@Override
	public boolean isTransient() {
        return false;
    }

    @Override
    public int getType() {
        return TYPE_DEFAULT;
    }
}
