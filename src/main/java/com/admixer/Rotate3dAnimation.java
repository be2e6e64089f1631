package com.admixer;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotation about the Y axis through (centerX, centerY). The view is pushed back by depthZ at the
 * start and comes forward to 0, or, with reverse, goes from 0 back to depthZ.
 */
class Rotate3dAnimation extends Animation
{
	final float fromDegrees, toDegrees, centerX, centerY, depthZ;
	final boolean reverse;
	Camera camera;
	
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse)
	{
		this.fromDegrees=fromDegrees;
		this.toDegrees=toDegrees;
		this.centerX=centerX;
		this.centerY=centerY;
		this.depthZ=depthZ;
		this.reverse=reverse;
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		camera=new Camera();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		if(camera==null)
			camera=new Camera();
		
		float degrees=fromDegrees+(toDegrees-fromDegrees)*interpolatedTime;
		float z=reverse ? depthZ*interpolatedTime : depthZ*(1.0f-interpolatedTime);
		Matrix matrix=t.getMatrix();
		
		camera.save();
		camera.translate(0.0f, 0.0f, z);
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		
		// Move the pivot to the center and back.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
