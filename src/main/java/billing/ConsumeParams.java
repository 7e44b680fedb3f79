/*
 * Immutable holder of the purchase token for a consume request. It can only be created through its
 * builder.
 */
package billing;

public final class ConsumeParams {
  private String purchaseToken;

  ConsumeParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  /** Builder for ConsumeParams. */
  public static final class Builder {
    private String purchaseToken;

    public Builder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /**
     * Only a null token is rejected; an empty string is accepted. Each call copies the token into
     * a new instance.
     */
    public ConsumeParams build() {
      if (purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token must be set");
      }
      ConsumeParams params = new ConsumeParams();
      params.purchaseToken = this.purchaseToken;
      return params;
    }

    private Builder() {}
  }
}
