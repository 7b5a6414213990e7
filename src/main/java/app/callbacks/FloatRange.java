/*
 * Holds a float value with a default value, each readable and writable separately.
 */
package app.callbacks;

public interface FloatRange
{
    public float getValue();
    public void setValue(float value);

    public float getDefault();
    public void setDefault(float value);
}
