/*
 * Immutable holder of a product type string that is created only through its nested builder. The
 * builder's build refuses to create an instance until a type has been set.
 */
package billing;

import androidx.annotation.NonNull;

public final class ProductParams {

    @NonNull
    public static ProductParamsBuilder newBuilder() {
        return new ProductParamsBuilder();
    }

    public final String getProductType() {
        return this.productType;
    }

    /**
     * Copies the builder's value once, so later setProductType calls on the same builder do not
     * change instances already built.
     */
    private ProductParams(ProductParamsBuilder builder) {
        this.productType = builder.productType;
    }

    private final String productType;

    public static class ProductParamsBuilder {

        private String productType;

        public ProductParams build() {
            // Only null is rejected here, so an empty string still builds.
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new ProductParams(this);
        }

        public ProductParamsBuilder setProductType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }
    }
}
