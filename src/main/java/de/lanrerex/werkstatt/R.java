package de.lanrerex.werkstatt;

public final class R {
    private R() {
    }

    public static final class string {
        public static int asset_statements = 2131558430;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LanreRex = 2131624208;

        private style() {
        }
    }
}
