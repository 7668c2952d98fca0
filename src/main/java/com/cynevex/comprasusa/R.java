package com.cynevex.comprasusa;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icono_fondo = 2130968584;
        public static int icono_bolsa = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_round = 2131230721;
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
    }
}
