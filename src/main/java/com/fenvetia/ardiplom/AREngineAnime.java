/*
 * Supplies the Live2D pair of vision and rendering engines to the engine base.
 */
package com.fenvetia.ardiplom;

public class AREngineAnime extends AREngineBase 
{

	@Override
	public void createEngines(){
		cvEngine = 	new CvEngineLive2D();
		glEngine = 	new GlEngineLive2D();
	}
	
}
