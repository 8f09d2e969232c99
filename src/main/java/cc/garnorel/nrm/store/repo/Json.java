package cc.garnorel.nrm.store.repo;

import cc.garnorel.nrm.lib.jackson.databind.DeserializationFeature;
import cc.garnorel.nrm.lib.jackson.databind.ObjectMapper;
import cc.garnorel.nrm.lib.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The one ObjectMapper shared by the JSON columns (templates, price plans, paths), the fallback
 * file and the setup drafts. Records are (de)serialised through their components.
 */
public final class Json {

    /**
     * The time module is registered by hand: the shaded jar carries no service files, so module
     * discovery would not find it. Unknown properties are skipped, so JSON written by another
     * version of a record still loads and the missing fields read as null.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Json() {}
}
