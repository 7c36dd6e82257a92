/*
 * Declares a Retrofit REST interface that adds, changes and removes the watched locations of one
 * mobile registration. Each call runs asynchronously and hands the resulting WatchLocation to the
 * supplied Callback.
 */
package com.galmevex.ping4alerts.api;

import com.galmevex.ping4alerts.data.WatchLocation;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface WatchLocationApi {
	/**
	 * Sends name, category and position as form-encoded body fields, and mobileId fills the path
	 * segment.
	 */
	@FormUrlEncoded
	@POST("/mobile_registrations/{mobileId}/watched_locations")
	void addLocation(@Path("mobileId")String mobileId, @Field("name")String name, 
			@Field("category")String category, @Field("position")String position, Callback<WatchLocation> cb);
	
	/**
	 * Same form fields as addLocation, with locationId picking which watched location is replaced.
	 */
	@FormUrlEncoded
	@PUT("/mobile_registrations/{mobileId}/watched_locations/{locationId}")
	void updateLocation(@Path("mobileId")String mobileId, @Path("locationId")String locationId, @Field("name")String name, 
			@Field("category")String category, @Field("position")String position, Callback<WatchLocation> cb);
	
	/**
	 * Has no form body, so only the two path ids choose the location to remove.
	 */
	@DELETE("/mobile_registrations/{mobileId}/watched_locations/{locationId}")
	void deleteLocation(@Path("mobileId")String mobileId, @Path("locationId")String locationId, Callback<WatchLocation> cb);
}
