/*
 * Holds one permission name string constant, grouped under a nested permission class.
 */
package fi.solletia.player;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "fi.solletia.player.edition.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
