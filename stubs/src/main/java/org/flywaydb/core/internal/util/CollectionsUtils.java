// Stand-in for the host's collection helpers.
package org.flywaydb.core.internal.util;

import java.util.Collection;

public class CollectionsUtils {
    public static boolean hasItems(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
