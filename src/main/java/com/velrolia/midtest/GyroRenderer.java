/*
 * Draws one colored square with OpenGL ES 1.x and turns it about the X, Y and Z axes by angles
 * that another class stores through updateSpeed. onSurfaceCreated sets the depth and shading state
 * and zeroes the angles, and onSurfaceChanged sets up a perspective projection and then leaves the
 * modelview matrix selected. Each onDrawFrame clears the screen, places the square 5 units in
 * front of the camera, applies the three stored rotations and has Square draw itself from its
 * direct float buffers.
 */
package com.velrolia.midtest;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GyroRenderer implements GLSurfaceView.Renderer
{	
    /**
     * Rotation angles in degrees, passed to glRotatef on every frame.
     */
    private float rquadx = 0.0f;
    private float rquady = 0.0f;
    
    private float rquadz = 0.0f;
    private float speedx = 0.0f;
    private float speedy = 0.0f;
    private float speedz = 0.0f;
    
    private boolean rotate = false;
    
    private Square square = new Square();
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{		
		gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0, 0, 0, .5f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                        GL10.GL_NICEST);
        
        // Resetting here means a recreated surface shows the square unrotated until the next
        // updateSpeed call.
        rquadx = rquady = rquadz = 0.0f;
        speedx = speedy = speedz = 0.0f;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        // Moves the square to z = -5, which lies between the near plane (0.1) and far plane (100)
        // set in onSurfaceChanged, so it is not clipped.
        gl.glTranslatef(0.0f, 0.0f, -5.0f);
        // The rotations are multiplied onto the modelview in X, Y, Z order, so each vertex is
        // turned about Z first, then Y, then X.
        gl.glRotatef(rquadx, 1.0f, 0.0f, 0.0f);
        gl.glRotatef(rquady, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(rquadz, 0.0f, 0.0f, 1.0f);
 
        square.draw(gl);
		
        
        if (!rotate){
            speedx = speedy = speedz = 0.0f;
        }
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// A zero height would make the aspect ratio below a division by zero; clamping to 1 keeps
		// it finite.
		if (height == 0) 
	    { 						
	        height = 1; 		
	    }
		
         gl.glViewport(0, 0, width, height); 	
         gl.glMatrixMode(GL10.GL_PROJECTION); 	
         gl.glLoadIdentity(); 					
           
         // A 45 degree vertical field of view; for example a 1080 by 1920 view gives an aspect of
         // 1080 / 1920 = 0.5625.
         GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.1f, 100.0f);
           
         gl.glMatrixMode(GL10.GL_MODELVIEW);	
         gl.glLoadIdentity(); 				
	}

    
	/**
	 * Stores the values as absolute angles for the next frame and replaces the old ones instead of
	 * adding to them.
	 */
	public void updateSpeed(float x, float y, float z){
		rquadx = x;
		rquady = y;
		rquadz = z;
	}
	
    private float limit(float speed) {
            float max = 10; float min = -10;
            
            if (speed < 0) {
                    speed = Math.max(speed, min);
            } else if (speed > 0) {
                    speed = Math.min(speed, max);
            }
            return speed;
    }
	
	public class Square 
	{
        /**
         * Four corners of a 2 by 2 square in the z = 0 plane, ordered so that the triangle strip
         * forms the triangles (0,1,2) and (1,2,3).
         */
        private float vertices[] = {
                        -1.0f, -1.0f,  0.0f,
                         1.0f, -1.0f,  0.0f,
                        -1.0f,  1.0f,  0.0f,
                         1.0f,  1.0f,  0.0f };

        /**
         * One RGBA color per vertex; smooth shading blends the colors across the faces.
         */
        private float colors[] = {
                1.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 1.0f, 0.0f, 1.0f,
                1.0f, 1.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f};

        
        private FloatBuffer vertexBuffer; 
        private FloatBuffer colorBuffer;  
        
        public Square() {
                // GL reads this memory outside the Java heap, so it needs a direct buffer in
                // native byte order; 12 floats times 4 bytes gives 48 bytes.
                ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
                vbb.order(ByteOrder.nativeOrder());
                vertexBuffer = vbb.asFloatBuffer();
                vertexBuffer.put(vertices);
                // put() leaves the position at the end, so it is rewound so that GL reads from the
                // first float.
                vertexBuffer.position(0);
        
                ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length*4);
                cbb.order(ByteOrder.nativeOrder());
                colorBuffer = cbb.asFloatBuffer();
                colorBuffer.put(colors);
                colorBuffer.position(0);
        }
        
        public void draw(GL10 gl) 
        {
        	gl.glFrontFace(GL10.GL_CW);	
        	
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            
            // 12 coordinates / 3 per vertex = 4 vertices.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3); 
            
            // Disabling the arrays after drawing keeps them from affecting later draw calls.
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
	}

}
