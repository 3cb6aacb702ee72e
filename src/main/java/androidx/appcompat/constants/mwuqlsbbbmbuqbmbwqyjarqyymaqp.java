/*
 * A final holder of seven public static int constants with no methods or state, so each value is a
 * compile-time constant copied into any code that references it.
 */
package androidx.appcompat.constants;

public final class mwuqlsbbbmbuqbmbwqyjarqyymaqp {
    public static final int ANNZGKECTP = 1359794292;
    public static final int BAUCOWEXOQ = 1873166860;
    public static final int BYLFQIRBSR = -1871568738;
    public static final int NSRDTTFHSK = 1502037781;
    public static final int TNNSRBUWDM = 969537148;
    public static final int UPTMHMWZUA = 530852599;
    public static final int WGAIQPPPGM = -1218866749;
}
