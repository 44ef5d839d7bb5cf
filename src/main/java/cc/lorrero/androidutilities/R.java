package cc.lorrero.androidutilities;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020018;
    }
    public static final class integer {
        public static final int close_distance_gps_m=0x7f050002;
        public static final int close_distance_network_m=0x7f050003;
        public static final int close_distance_other_m=0x7f050004;
        public static final int distance_between_location_updates_m=0x7f050001;
        public static final int short_time_ms=0x7f050005;
        public static final int time_between_location_updates_ms=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f03000f;
    }
}
