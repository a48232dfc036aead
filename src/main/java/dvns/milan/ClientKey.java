/*
 * Supplies one fixed RSA public key to code that works through the RSAKey interface. The
 * constructor parses a hard-coded exponent and modulus from base-16 text, and the two getters hand
 * back those same objects on every call.
 */
package dvns.milan;

import dvns.crypt.RSAKey;

import java.math.BigInteger;

/** RSA public key (exponent and modulus) used by the client.
 */

public class ClientKey implements RSAKey {
  /**
   * Both fields are final BigIntegers set only in the constructor, so every caller sharing an
   * instance sees the same key.
   */
  private final BigInteger _e;
  private final BigInteger _n;

  public ClientKey() {
    _e = new BigInteger("10001",16);
    // The radix argument 16 at the end applies to the whole joined string.
    _n = new BigInteger(
        "009a1d53eb757e229a0af654aeced9b5b058c273605a8745e5" +
        "c62f0009b9c8432447621a9c51f74d8518b1a6f2b8b0e959c3" +
        "7af9fbc6ea79dc1b52ac8d51f582bdb1b13e1029aa707adc67" +
        "dfe7a3f62b152d8b82b43234086b55db4b3aec9c6ec47e95c3" +
        "64d4db189dd252e18d7ea6e139fe8be493d2bdabff0a76ee4d" +
        "98480041f081dafb5c3eff61b78e8a474829d85fdffb77d0b8" +
        "a3b96711eea3ef1866e6c4fd24872d5c6df6e7d414a5a6e521" +
        "27aebccf818e32b4863e4932778860f1460f4bc291e6580856" +
        "a56acf422b7c396142e21dfdc51f358992972b9344c71589135" +
        "340a87d93c169e659ac4c60909634b42b50f80e5137f07a28b" +
        "21f33e0e30d37",
        16);
  }

  /* (non-Javadoc)
   * @see dvns.crypt.RSAKey#getE()
   */
  @Override
  public BigInteger getE() {
    return _e;
  }
  
  /* (non-Javadoc)
   * @see dvns.crypt.RSAKey#getN()
   */
  @Override
  public BigInteger getN() {
    return _n;
  }
}
