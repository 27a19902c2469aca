package fr.zennotor.lens;

public final class R {
    private R() {}

    public static final class drawable {
        public static int logo = 0x7f040000;

        private drawable() {}
    }
}
