/*
 * Contract for models that may carry an image: the image, its id, and image requests, optionally
 * sized.
 */
package com.belsatro.sdk.db.realm.model;

import com.belsatro.sdk.service.image.ImageRequest;

import app.media2.ImageSize;

public interface ImageIdentifierInterface {

    BelsatroImageData getImage();
    ImageRequest getImageChooser();
    ImageRequest getImageChooser(ImageSize sizePx);
    String getImage_id();
}
