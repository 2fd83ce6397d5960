/*
 * Abstract Parcelable base that the model classes here extend.
 */
package com.gardetra.api.model;

import android.os.Parcelable;

public abstract class GardetraDataModel implements Parcelable {
}
