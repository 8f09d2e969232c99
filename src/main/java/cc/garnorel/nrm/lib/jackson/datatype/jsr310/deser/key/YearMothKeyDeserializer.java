/*
 * Deprecated subclass of YearMonthKeyDeserializer that adds no behaviour of its own and is reached
 * only through one shared instance.
 */
package cc.garnorel.nrm.lib.jackson.datatype.jsr310.deser.key;

/**
 * @deprecated use {@link YearMonthKeyDeserializer} instead
 */
@Deprecated
public class YearMothKeyDeserializer extends YearMonthKeyDeserializer
{
    public final static YearMothKeyDeserializer INSTANCE = new YearMothKeyDeserializer();

    /**
     * Private, so INSTANCE is the only instance that can exist.
     */
    private YearMothKeyDeserializer() {}
}
