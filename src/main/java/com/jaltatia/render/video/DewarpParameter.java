/*
 * Plain holder of dewarp values: widthPre, heightPre, aspectRatioPost, k1 to k4 and two sets of
 * center and focal coordinates.
 */
package com.jaltatia.render.video;

public class DewarpParameter {
    public int widthPre;
    public int heightPre;
    public float aspectRatioPost;
    public float k1;
    public float k2;
    public float k3;
    public float k4;
    public float center1x;
    public float center1y;
    public float focal1x;
    public float focal1y;
    public float center2x;
    public float center2y;
    public float focal2x;
    public float focal2y;
}
