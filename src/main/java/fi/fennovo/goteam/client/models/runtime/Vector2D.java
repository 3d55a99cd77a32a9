/*
 * Provides a mutable 2D vector. sub, add, mul and set change this instance and return it for
 * chaining, so call cpy first to keep the original. valueOf maps latitude to x and longitude to y,
 * and toGeoCoordinate reverses that mapping.
 */
package fi.fennovo.goteam.client.models.runtime;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;

/**
 * A 2D vector class with basic operations.
 */

public class Vector2D{

    private double mX = 0;
    private double mY = 0;

    // Shared instance returned by valueOf
    private static Vector2D sGeoValue = new Vector2D();

    public Vector2D() {
    }

    public Vector2D(double x,double y) {
        mX = x;
        mY = y;
    }

    public Vector2D sub (Vector2D vec) {
        mX -= vec.mX;
        mY -= vec.mY;

        return this;
    }

    public Vector2D add(Vector2D vec) {
        mX += vec.mX;
        mY += vec.mY;

        return this;
    }

    public Vector2D mul(double scalar) {
        mX *= scalar;
        mY *= scalar;

        return this;
    }

    public double dot(Vector2D vec) {
        return (mX * vec.mX) + (mY * vec.mY);
    }

    public double len() {
        return Math.sqrt((mX * mX) + (mY * mY));
    }

    /**
     * Returns the squared length, which avoids the square root when only comparing lengths.
     */
    public double len2() {
        return (mX * mX) + (mY * mY);
    }

    public double x() {
        return mX;
    }

    public double y() {
        return mY;
    }

    public Vector2D set(double x,double y) {
        mX = x;
        mY = y;
        return this;
    }

    public Vector2D cpy() {
        return new Vector2D(mX, mY);
    }

    /**
     * Every call writes to the same static instance, so a second call overwrites the first result
     * unless that result was copied with cpy.
     */
    public static Vector2D valueOf(GeoCoordinate coord) {
        sGeoValue.mX = coord.getLatitude();
        sGeoValue.mY = coord.getLongitude();
        return sGeoValue;
    }

    public GeoCoordinate toGeoCoordinate(){
        return new GeoCoordinate(mX,mY);
    }
}
