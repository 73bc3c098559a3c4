/*
 * Holds the package's map-receive permission name as a string constant.
 */
package hk.obvotix.pinnacle;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "hk.obvotix.pinnacle.permission.MAPS_RECEIVE";
    }
}
