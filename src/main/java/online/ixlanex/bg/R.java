package online.ixlanex.bg;

public final class R {
    private R() {}
}
