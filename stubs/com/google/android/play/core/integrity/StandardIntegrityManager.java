/* Stand-in for Play Integrity's StandardIntegrityManager, with the requests and token that PurchaseVerifier uses. */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;

public interface StandardIntegrityManager {
  Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request);

  interface StandardIntegrityTokenProvider {
    Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request);
  }

  abstract class StandardIntegrityToken {
    public abstract String token();
  }

  final class PrepareIntegrityTokenRequest {
    private PrepareIntegrityTokenRequest() {}

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
      private Builder() {}

      /**
       * The project number here and the request hash below are dropped, so the requests built in
       * this stub carry nothing.
       */
      public Builder setCloudProjectNumber(long cloudProjectNumber) { return this; }

      public PrepareIntegrityTokenRequest build() { return new PrepareIntegrityTokenRequest(); }
    }
  }

  final class StandardIntegrityTokenRequest {
    private StandardIntegrityTokenRequest() {}

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
      private Builder() {}

      public Builder setRequestHash(String requestHash) { return this; }

      public StandardIntegrityTokenRequest build() { return new StandardIntegrityTokenRequest(); }
    }
  }
}
