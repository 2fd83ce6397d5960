package com.gardetra.android.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.model.GardetraImageData;

/**
 * One photo of the listing being edited in ListActivity. A photo picked on the device has its
 * uri and the cache paths of its down-sampled copy and thumbnail; remotePhoto is set once it is
 * uploaded, or from the start for a photo already on the server. Parcelable so the list survives
 * a saved instance state.
 */
public class AuctionPhotoData implements Parcelable {
	/**
	 * Local id from ListActivity.generateLocalPhotoId; it ties thumbnails and uploads to this photo.
	 */
	public int imgId;
	/**
	 * Set only for a photo picked on the device. For a photo already on the server these three are
	 * null.
	 */
	public Uri uri;
	public String photoPath;
	public String thumbPath;
	/**
	 * Null until the photo is uploaded. Set from the start when the listing being edited already
	 * has the photo.
	 */
	public GardetraImageData remotePhoto;

	/**
	 * A photo picked on the device, not uploaded yet.
	 */
	public AuctionPhotoData(Uri uri, String photoPath, String thumbPath, int imgId) {
		this.uri = uri;
		this.photoPath = photoPath;
		this.thumbPath = thumbPath;
		this.imgId = imgId;
		this.remotePhoto = null;
	}

	/**
	 * A photo already on the server, when an existing listing is edited.
	 */
	public AuctionPhotoData(int imgId, GardetraImageData remotePhoto) {
		this.imgId = imgId;
		this.remotePhoto = remotePhoto;
		this.uri = null;
		this.photoPath = null;
		this.thumbPath = null;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A field added or moved in
	 * one place must be matched in the other, or every later field is read wrong.
	 */
	protected AuctionPhotoData(Parcel in) {
		imgId = in.readInt();
		// A null written by writeParcelable reads back as null, so both kinds of photo survive the
		// round trip.
		uri = in.readParcelable(Uri.class.getClassLoader());
		photoPath = in.readString();
		thumbPath = in.readString();
		remotePhoto = in.readParcelable(GardetraImageData.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Read back in the same order by the Parcel constructor.
		dest.writeInt(imgId);
		dest.writeParcelable(uri, flags);
		dest.writeString(photoPath);
		dest.writeString(thumbPath);
		dest.writeParcelable(remotePhoto, flags);
	}

	public static final Parcelable.Creator<AuctionPhotoData> CREATOR = new Parcelable.Creator<AuctionPhotoData>() {
		public AuctionPhotoData createFromParcel(Parcel in) {
			return new AuctionPhotoData(in);
		}

		public AuctionPhotoData[] newArray(int size) {
			return new AuctionPhotoData[size];
		}
	};
}
