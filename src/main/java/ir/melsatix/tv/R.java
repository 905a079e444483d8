package ir.melsatix.tv;

public final class R {

    private R() {
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {
        }

        public static int launch_background = 0x7f070065;
        public static int tv_banner = 0x7f070076;
    }

    /** Launcher icons. */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    /** String resources. */
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
        public static int device_admin_description = 0x7f0d0025;
        public static int device_admin_label = 0x7f0d0026;
    }

    /** Style resources. */
    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {
        }

        public static int device_admin_receiver = 0x7f100000;
        public static int network_security_config = 0x7f100001;
        public static int provider_paths = 0x7f100002;
    }
}
