// Stand-in for the token library's Base64: BouncyCastle's encoder does the work.
package kz.gamma.hardware.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
