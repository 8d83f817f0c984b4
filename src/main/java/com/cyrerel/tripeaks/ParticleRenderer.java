/*
 * Simulates a fixed set of textured, rotating square particles on the CPU and draws them with
 * additive blending through a small OpenGL ES 2.0 shader. Each particle's state lives in parallel
 * float arrays indexed by particle number. emitParticles places particles at the bounds of a frame
 * read from TriPeaksView and brings two more into play on each call, while updateParticles moves,
 * spins, rescales and fades them. Both methods rebuild vertexData as six vertices of nine floats
 * per particle. draw uploads the first count particles to one vertex buffer and issues a single
 * triangle draw; initialize must run first, and reset clears the emitter so particles are placed
 * afresh.
 */
package com.cyrerel.tripeaks;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Renders a particle effect using OpenGL. 
 *
 */
public class ParticleRenderer{
	
	/**
	 * Sets the length of every per-particle array when the object is built. Changing it later does
	 * not resize those arrays, so it must stay within their lengths. vertexData holds 54 floats
	 * per particle: 6 vertices of 9 floats each.
	 */
	int particleCount = 20;
	float velocityScale = 0.025f;
	/**
	 * Half the side of a newly placed quad before TriPeaksView.scale is applied; emitParticles
	 * puts each edge this far from the frame centre.
	 */
	float spreadSize = 0.012f;
	/**
	 * Highest particle index that emitParticles treats as live: index e is active while e <=
	 * activeCount. It starts at 0 and rises by 2 per emit call, so the first three calls light
	 * particles 0, then 0–2, then 0–4.
	 */
	int activeCount = 0;
	
    // Variables for vertex, texture, and shader programs
    private int mProgram;
    /**
     * Replaced by the caller's array in initialize. The reference is shared, so later edits to
     * that array change what draw uses.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * These locations are first read in initialize and re-queried on every draw; draw uses the
     * stored attribute locations to disable the arrays afterwards.
     */
    private int positionHandle;
    private int textureHandle;
	private int colorHandle;
	private int texCoordHandle;
	public int[] particleIds = new int[particleCount];
	
	//Interleaved position, texture coordinate and color data for the particle quads
	public float[] vertexData = new float[particleCount*54];
	
	//Velocity arrays
	public float[] velocityX = new float[particleCount];
	/**
	 * Per-call displacement of each particle's bounds, set by randomizeFastVelocity or
	 * randomizeSlowVelocity and added by both update methods.
	 */
	public float[] velocityY = new float[particleCount];

	//Parameter arrays
	public float[] alpha = new float[particleCount]; //Array for pixel alpha
	public float[] scale = new float[particleCount]; //Array for particle size
	
	//UV coordinates array
	public float[] texU0 = new float[particleCount];
	/**
	 * Texture coordinates for quad corners 0–3, copied unchanged into vertexData.
	 */
	public float[] texU1 = new float[particleCount];
	public float[] texU2 = new float[particleCount];
	public float[] texU3 = new float[particleCount];
	public float[] texV0 = new float[particleCount];
	public float[] texV1 = new float[particleCount];
	public float[] texV2 = new float[particleCount];
	public float[] texV3 = new float[particleCount];
	public float[] spareS = new float[particleCount];
	public float[] spareT = new float[particleCount];
	public float[] spareU = new float[particleCount];
	public float[] spareV = new float[particleCount];
	
	/**
	 * Midpoint of each particle's bounds, recomputed after every move.
	 */
	public float[] centerX = new float[particleCount];
	public float[] centerY = new float[particleCount];
	
	/**
	 * Axis-aligned bounds before rotation, with topY above bottomY. A leftX of 0 marks a particle
	 * that emitParticles has not placed yet, and reset restores that state for all particles.
	 */
	public float[] leftX = new float[particleCount];
	public float[] rightX = new float[particleCount];
	public float[] topY = new float[particleCount];
	public float[] bottomY = new float[particleCount];
	
	/**
	 * Signed distance of each edge from the centre. Because the centre is the midpoint, offsetLeft
	 * equals -offsetRight.
	 */
	public float[] offsetLeft = new float[particleCount];
	public float[] offsetRight = new float[particleCount];
	public float[] offsetTop = new float[particleCount];
	public float[] offsetBottom = new float[particleCount];
	
	/**
	 * Corner offsets rotated by angle about the centre, using x' = x·cos − y·sin and y' = x·sin +
	 * y·cos. Corner 0 is left/top, 1 is left/bottom, 2 is right/top and 3 is right/bottom.
	 */
	public float[] rotX0 = new float[particleCount];
	public float[] rotY0 = new float[particleCount];
	public float[] rotX1 = new float[particleCount];
	public float[] rotY1 = new float[particleCount];
	public float[] rotX2 = new float[particleCount];
	public float[] rotY2 = new float[particleCount];
	public float[] rotX3 = new float[particleCount];
	public float[] rotY3 = new float[particleCount];
	
	public float[] originX = new float[31];
	public float[] originY = new float[31];
	
	/**
	 * Final corner positions: the rotated offset plus the centre, with scale applied only in
	 * updateParticles. Triangles 0-1-2 and 1-2-3 share corners 1 and 2 and together cover the
	 * quad.
	 */
	public float[] quadX0 = new float[particleCount];
	public float[] quadY0 = new float[particleCount];
	public float[] quadX1 = new float[particleCount];
	public float[] quadY1 = new float[particleCount];
	public float[] quadX2 = new float[particleCount];
	public float[] quadY2 = new float[particleCount];
	public float[] quadX3 = new float[particleCount];
	public float[] quadY3 = new float[particleCount];

	
	/**
	 * Reset to identity on each draw.
	 */
	private float[] modelMatrix = new float[16];
 		
	//Animation parameters
	boolean hasVisible = false;
	/**
	 * Time accumulated across draws while some particle is visible. It is cleared when it reaches
	 * delay or when nothing is visible.
	 */
	float elapsedTime = 0;
	
	/**
	 * One buffer name, generated in initialize and refilled on each draw.
	 */
	int[] bufferIds = new int[1];
	Random random = new Random();
	
	/**
	 * Used as radians by Math.cos and Math.sin. updateParticles adds 0.02 per call and sets it
	 * back to 0 once it exceeds 360; emitParticles reads it without changing it.
	 */
	float angle = 0;
	int vertexCount = 0;
	/**
	 * Next free float in vertexData while vertices are written. Both update methods restart it at
	 * 0, so vertexData is rebuilt from particle 0 on each call.
	 */
	int writeIndex = 0;
	/**
	 * Z value written by emitParticles. It rises by 0.001 for each particle written and goes back
	 * to -0.9 only in reset. With 20 particles it climbs 0.02 per emit call, e.g. from -0.9 to
	 * -0.8 after five calls.
	 */
	float depth = -0.9f;

	/**
	 * Specify vertex attribute buffer pointers
	 * @param program Shader program to link attributes to
	 */
	private void bindVertexAttributes(int program, int count, int row){
		
		//Copy vertices and texture coordinates to vertex buffer object
		float[] tempVertices = new float[count*54];
		// Only the first count particles are uploaded. A count above particleCount would index
		// past vertexData and throw.
		for (int p = 0; p < count*54; p++){
			tempVertices[p] = vertexData[p];
		}
		
        // GL reads native memory, so the floats go through a direct buffer in native byte order,
        // at 4 bytes per float.
        ByteBuffer bb = ByteBuffer.allocateDirect(tempVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(tempVertices);
        // Rewinds so that glBufferData reads from the first float.
        buffer.position(0);
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
        // Replaces the buffer's contents with count*54 floats; for example, a count of 20 gives
        // 1080 floats, or 4320 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.limit()*4, buffer, GLES20.GL_STATIC_DRAW);
		
        int iPositionHandle = GLES20.glGetAttribLocation(program, "a_Position"); 
        // With a buffer bound, the last argument is a byte offset. Each vertex is 9 floats (36
        // bytes): position at 0, UV at 12 after 3 floats, and colour at 20 after 5 floats. Only 3
        // position components are supplied, so the shader's vec4 a_Position gets w = 1.
        GLES20.glVertexAttribPointer(iPositionHandle, 3, GLES20.GL_FLOAT, false, 36, 0); 
        GLES20.glEnableVertexAttribArray(iPositionHandle);
        positionHandle = iPositionHandle;
		 
        int iTexCoordinateHandle = GLES20.glGetAttribLocation(program, "a_Texture_UV");
        GLES20.glVertexAttribPointer(iTexCoordinateHandle, 2, GLES20.GL_FLOAT,
                false, 36, 12);
        GLES20.glEnableVertexAttribArray(iTexCoordinateHandle);
        texCoordHandle = iTexCoordinateHandle;
        
        int iColorHandle = GLES20.glGetAttribLocation(program, "a_Color");
        GLES20.glVertexAttribPointer(iColorHandle, 4, GLES20.GL_FLOAT,
                false, 36, 20);
        GLES20.glEnableVertexAttribArray(iColorHandle);
        colorHandle = iColorHandle;

    }
	
	/**
	 * Link texture sampler to active texture
	 * @param texture OpenGL texture name
	 */
	private void bindTexture(int texture){
        
		//Link texture sampler
        int iTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_Texture0");
        // Points the sampler at texture unit 0; the bind below attaches the texture to whichever
        // unit is currently active.
        GLES20.glUniform1i(iTextureHandle, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        textureHandle = iTextureHandle;
      
	}
		
	/**
	 * Updates particle positions and opacity 
	 * @param frame Not used
	 */
	
	public synchronized void updateParticles(int frame){
				
		//Reduce particle transparency
		for (int e = 0; e < particleCount; e++){
			// Fading continues only while alpha is non-negative, so a value can end slightly below
			// 0 and then stay there. For example, 0.03 minus a drop of 0.8/20 = 0.04 ends at
			// -0.01.
			if (alpha[e] >= 0){
				float drop = random.nextFloat();
				// Each call removes a random amount in [0, 0.05).
				alpha[e] = alpha[e] - drop/20;
			}
		}		

		//Reset vertex count and write position in array
		writeIndex = 0;
		vertexCount = 0;
		
		//Reset rotation angle to 0
		if (angle > 360){
			angle = 0;
		}
		//Increment rotation angle
		angle = angle + 0.02f;
				
		//Update particle positions, size, and alpha
		for (int e = 0; e < particleCount; e++){
						
			// All four edges move by the same velocity, so the quad translates without changing
			// size.
			leftX[e] = leftX[e]+velocityX[e];
            rightX[e] = rightX[e]+velocityX[e];
            topY[e] = topY[e]+velocityY[e];
            bottomY[e] = bottomY[e]+velocityY[e];
            // Falls by 0.016 per call and then multiplies each corner's offset from the centre.
            scale[e] = scale[e]-0.016f;
            
            centerX[e] = (leftX[e]+rightX[e])/2;
            centerY[e] = (topY[e]+bottomY[e])/2;
            
            offsetLeft[e] = leftX[e]-centerX[e];
            offsetRight[e] = rightX[e]-centerX[e];
            offsetTop[e] = topY[e]-centerY[e];
            offsetBottom[e] = bottomY[e]-centerY[e];
            
            // Every corner is rotated by the same angle, so the whole quad spins about its centre.
            rotX0[e] = offsetLeft[e]*(float)Math.cos(angle) - offsetTop[e]*(float)Math.sin(angle);
          	rotY0[e] = offsetLeft[e]*(float)Math.sin(angle) + offsetTop[e]*(float)Math.cos(angle);
          	
          	rotX1[e] = offsetLeft[e]*(float)Math.cos(angle) - offsetBottom[e]*(float)Math.sin(angle);
          	rotY1[e] = offsetLeft[e]*(float)Math.sin(angle) + offsetBottom[e]*(float)Math.cos(angle);
          	
          	rotX2[e] = offsetRight[e]*(float)Math.cos(angle) - offsetTop[e]*(float)Math.sin(angle);
          	rotY2[e] = offsetRight[e]*(float)Math.sin(angle) + offsetTop[e]*(float)Math.cos(angle);
          	
          	rotX3[e] = offsetRight[e]*(float)Math.cos(angle) - offsetBottom[e]*(float)Math.sin(angle);
          	rotY3[e] = offsetRight[e]*(float)Math.sin(angle) + offsetBottom[e]*(float)Math.cos(angle);
            
          	// Scaling after rotation keeps the centre fixed. With an offset of 0.01, a scale of
          	// 0.5 and a centre of 0.2, the corner lands at 0.205.
          	quadX0[e] = rotX0[e]*scale[e]+centerX[e];
          	quadY0[e] = rotY0[e]*scale[e]+centerY[e];
          	
          	quadX1[e] = rotX1[e]*scale[e]+centerX[e];
          	quadY1[e] = rotY1[e]*scale[e]+centerY[e];
          	
          	quadX2[e] = rotX2[e]*scale[e]+centerX[e];
          	quadY2[e] = rotY2[e]*scale[e]+centerY[e];
          	
          	quadX3[e] = rotX3[e]*scale[e]+centerX[e];
          	quadY3[e] = rotY3[e]*scale[e]+centerY[e];
            
            // Each vertex is x, y, z, u, v, r, g, b, a. The colour is white, so the texture's
            // colour passes through with this particle's alpha; z is fixed at -0.1 here.
            vertexData[writeIndex++] = quadX0[e];
            vertexData[writeIndex++] = quadY0[e];
            vertexData[writeIndex++] = -0.1f;
            vertexData[writeIndex++] = texU0[e];
            vertexData[writeIndex++] = texV0[e]; 
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f; 
            vertexData[writeIndex++] = alpha[e];
        
            vertexData[writeIndex++] = quadX1[e];
            vertexData[writeIndex++] =  quadY1[e];
            vertexData[writeIndex++] = -0.1f;
            vertexData[writeIndex++] = texU1[e]; 
            vertexData[writeIndex++] = texV1[e];
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
		    vertexData[writeIndex++] = alpha[e];	            
            
            vertexData[writeIndex++] = quadX2[e];
            vertexData[writeIndex++] =  quadY2[e];
            vertexData[writeIndex++] = -0.1f;
            vertexData[writeIndex++] = texU2[e]; 
            vertexData[writeIndex++] = texV2[e];
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
		    vertexData[writeIndex++] = alpha[e];	
		          
            // Corners 1 and 2 are repeated to begin the second triangle, 1-2-3.
            vertexData[writeIndex++] = quadX1[e];
            vertexData[writeIndex++] =  quadY1[e];
            vertexData[writeIndex++] = -0.1f;
            vertexData[writeIndex++] = texU1[e]; 
            vertexData[writeIndex++] = texV1[e];
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
		    vertexData[writeIndex++] = alpha[e];
		    
            vertexData[writeIndex++] = quadX2[e];
            vertexData[writeIndex++] =  quadY2[e];
            vertexData[writeIndex++] = -0.1f;
            vertexData[writeIndex++] = texU2[e]; 
            vertexData[writeIndex++] = texV2[e];
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
		    vertexData[writeIndex++] = alpha[e];
		    
            vertexData[writeIndex++] = quadX3[e];
            vertexData[writeIndex++] =  quadY3[e];
            vertexData[writeIndex++] = -0.1f;
            vertexData[writeIndex++] = texU3[e]; 
            vertexData[writeIndex++] = texV3[e];
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
            vertexData[writeIndex++] = 1.0f;
		    vertexData[writeIndex++] = alpha[e];
		    
		}	
	}
	
	/**
	 * Emit particles from new position
	 * @param frame New active frame to emit from
	 */
	public synchronized void emitParticles(int frame){

		//Reduce particle transparency
		for (int e = 0; e < particleCount; e++){
			// The drop is in [0, 0.1), so alpha falls twice as fast here as in updateParticles.
			if (alpha[e] >= 0){
				float drop = random.nextFloat();
				alpha[e] = alpha[e] - drop/10;
			}
		}
					
		//Reset vertex count and write position in array
		writeIndex = 0;
		vertexCount = 0;
	
		//Update positions of active particles and write vertex data
		for (int e = 0; e < particleCount; e++){
						
			// Indices above activeCount are skipped here and keep their last corner positions;
			// they are still written below, but with alpha 0.
			if (activeCount >= e){
				// A zero left edge means the particle has never been placed or was reset. It is
				// centred on the frame's bounds and sized to a square of side
				// 2·spreadSize·TriPeaksView.scale. For example, x bounds 0.2..0.4 with scale 1
				// give a centre of 0.3 and edges at 0.288 and 0.312. frame must be a valid index
				// into the TriPeaksView arrays.
				if (leftX[e] == 0){
					//Initialize particle coordinates
					//Start positions
					leftX[e] = TriPeaksView.startMinX[frame];
					rightX[e] = TriPeaksView.startMaxX[frame];
					topY[e] = TriPeaksView.startMaxY[frame];
					bottomY[e] = TriPeaksView.startMinY[frame];
	            
					centerX[e] = (leftX[e] + rightX[e])/2;
					centerY[e] = (topY[e] + bottomY[e])/2;
					leftX[e] = centerX[e] - spreadSize*TriPeaksView.scale;
					rightX[e] = centerX[e] + spreadSize*TriPeaksView.scale;
					topY[e] = centerY[e] + spreadSize*TriPeaksView.scale;
					bottomY[e] = centerY[e] - spreadSize*TriPeaksView.scale;
				}
			
				// The move also applies on the placing call, so a new particle has already moved
				// once before it is drawn.
				leftX[e] = leftX[e]+velocityX[e];
				rightX[e] = rightX[e]+velocityX[e];
				topY[e] = topY[e]+velocityY[e];
				bottomY[e] = bottomY[e]+velocityY[e];
            
				centerX[e] = (leftX[e] + rightX[e])/2;
				centerY[e] = (topY[e] + bottomY[e])/2;
            
				offsetLeft[e] = leftX[e]-centerX[e];
				offsetRight[e] = rightX[e]-centerX[e];
				offsetTop[e] = topY[e]-centerY[e];
				offsetBottom[e] = bottomY[e]-centerY[e];
            
				rotX0[e] = offsetLeft[e]*(float)Math.cos(angle) - offsetTop[e]*(float)Math.sin(angle);
				rotY0[e] = offsetLeft[e]*(float)Math.sin(angle) + offsetTop[e]*(float)Math.cos(angle);
          	
				rotX1[e] = offsetLeft[e]*(float)Math.cos(angle) - offsetBottom[e]*(float)Math.sin(angle);
				rotY1[e] = offsetLeft[e]*(float)Math.sin(angle) + offsetBottom[e]*(float)Math.cos(angle);
          	
				rotX2[e] = offsetRight[e]*(float)Math.cos(angle) - offsetTop[e]*(float)Math.sin(angle);
				rotY2[e] = offsetRight[e]*(float)Math.sin(angle) + offsetTop[e]*(float)Math.cos(angle);
          	
				rotX3[e] = offsetRight[e]*(float)Math.cos(angle) - offsetBottom[e]*(float)Math.sin(angle);
				rotY3[e] = offsetRight[e]*(float)Math.sin(angle) + offsetBottom[e]*(float)Math.cos(angle);
            
				// Unlike updateParticles, no scale factor is applied, so emitted quads keep the
				// size they were placed with.
				quadX0[e] = rotX0[e]+centerX[e];
				quadY0[e] = rotY0[e]+centerY[e];
          	
				quadX1[e] = rotX1[e]+centerX[e];
				quadY1[e] = rotY1[e]+centerY[e];
          	
				quadX2[e] = rotX2[e]+centerX[e];
				quadY2[e] = rotY2[e]+centerY[e];
          	
				quadX3[e] = rotX3[e]+centerX[e];
				quadY3[e] = rotY3[e]+centerY[e];
			}
            
			// Move each particle slightly forward in depth
			depth = depth+0.001f;
			// Depth rises for every index, active or not, so each particle gets its own z and
			// later ones sit higher.
			vertexData[writeIndex++] = quadX0[e];
			vertexData[writeIndex++] = quadY0[e]; 
			vertexData[writeIndex++] = depth;
			vertexData[writeIndex++] = texU0[e];
			vertexData[writeIndex++] = texV0[e]; 
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f; 
			// Inactive particles get alpha 0, so under the additive blend in draw they add
			// nothing.
			if (activeCount >= e){
				vertexData[writeIndex++] = alpha[e];
			}
			else{
				vertexData[writeIndex++] = 0.0f;
			}
        
			vertexData[writeIndex++] = quadX1[e];
			vertexData[writeIndex++] =  quadY1[e];
			vertexData[writeIndex++] = depth;
			vertexData[writeIndex++] = texU1[e];
			vertexData[writeIndex++] = texV1[e];
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f; 
			vertexData[writeIndex++] = 1.0f;  
			if (activeCount >= e){
				vertexData[writeIndex++] = alpha[e];
			}
			else{
				vertexData[writeIndex++] = 0.0f;
			}
		           
			vertexData[writeIndex++] = quadX2[e];
			vertexData[writeIndex++] =  quadY2[e];
			vertexData[writeIndex++] = depth;
			vertexData[writeIndex++] = texU2[e]; 
			vertexData[writeIndex++] = texV2[e];
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f;
			if (activeCount >= e){
				vertexData[writeIndex++] = alpha[e];
			}
			else{
				vertexData[writeIndex++] = 0.0f;
			}	
		
			vertexData[writeIndex++] = quadX1[e];
			vertexData[writeIndex++] =  quadY1[e];
			vertexData[writeIndex++] = depth;
			vertexData[writeIndex++] = texU1[e]; 
			vertexData[writeIndex++] = texV1[e];
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f;  
			if (activeCount >= e){
				vertexData[writeIndex++] = alpha[e];
			}
			else{
				vertexData[writeIndex++] = 0.0f;
			}
		    
			vertexData[writeIndex++] = quadX2[e];
			vertexData[writeIndex++] =  quadY2[e];
			vertexData[writeIndex++] = depth;
			vertexData[writeIndex++] = texU2[e]; 
			vertexData[writeIndex++] = texV2[e];
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f; 
			if (activeCount >= e){
				vertexData[writeIndex++] = alpha[e];
			}
			else{
				vertexData[writeIndex++] = 0.0f;
			}
		    
			vertexData[writeIndex++] = quadX3[e];
			vertexData[writeIndex++] =  quadY3[e];
			vertexData[writeIndex++] = depth;
			vertexData[writeIndex++] = texU3[e];
			vertexData[writeIndex++] = texV3[e];
			vertexData[writeIndex++] = 1.0f;
			vertexData[writeIndex++] = 1.0f; 
			vertexData[writeIndex++] = 1.0f;  
			if (activeCount >= e){
				vertexData[writeIndex++] = alpha[e];
			}
			else{
				vertexData[writeIndex++] = 0.0f;
			}
		}
		// Two more particles join on each call. The eleventh call, with activeCount at 20, is the
		// first to treat all 20 as active.
		activeCount++;
		activeCount++;
	}
	
	/**
	 * Draw frame
	 * @param texture OpenGL texture name
	 * @param count Number of particles
	 * @param delay Time after which the particle system is cleared
	 * @param frameTime Time between drawn frames
	 */
	void draw(int texture, int count, float delay, int row, float frameTime){
		
		GLES20.glUseProgram(mProgram);	
		GLES20.glEnable(GLES20.GL_BLEND);
		// Additive blending: each fragment adds its colour times its alpha to what is already
		// drawn, so overlaps brighten and alpha 0 adds nothing.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

		// Initialize the transformation matrix
		float[] muMVPMatrix = new float[16];
		
		// Bind shape VBO
		bindVertexAttributes(mProgram, count, row);

		// Bind texture
		bindTexture(texture);
		
		// Grows by frameTime on every draw, before the checks below may clear it.
		elapsedTime = elapsedTime+frameTime;
		
		// hasVisible ends true if any particle has alpha above 0, and the loop stops at the first
		// one found. If every alpha is zero or negative, it stays false.
		for (int alphaLevel = 0; alphaLevel < particleCount; alphaLevel++){
			if (alpha[alphaLevel] <= 0){
					hasVisible = false;
			}
			else{
				hasVisible = true;
				break;
			}
		}
		
		//Clear particle system after specified time
		if (elapsedTime >= delay){
			// Once the accumulated time reaches delay, the flag is forced false and the timer
			// restarts. With delay 1.0 and frameTime 0.016 this happens on about the 63rd draw of
			// continuous visibility. The draw below still runs regardless of the flag.
			hasVisible = false;	
			elapsedTime = 0;
		}
		
		//Reset elapsed time
		if (hasVisible == false){
			// With nothing visible the timer stays at 0, so delay only counts draws during which
			// some particle shows.
			elapsedTime = 0;
		}
		
		// Combine the projection matrix with an identity model matrix
		int muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		Matrix.setIdentityM(modelMatrix, 0);
		// Multiplying by the identity leaves the projection unchanged, so uMVPMatrix equals the
		// matrix given to initialize.
		Matrix.multiplyMM(muMVPMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, muMVPMatrix, 0);
		
		// Draw particles
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6*count);
		GLES20.glDisable(GLES20.GL_BLEND);
				
		//Disable vertex attribute arrays and unbind buffer and texture
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(colorHandle);
		// With its array disabled, the a_Color location falls back to this constant value, opaque
		// white.
		GLES20.glVertexAttrib4f(colorHandle, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		
		// Clears the program binding, so the next draw must select it again, as draw does first.
		GLES20.glUseProgram(0);

	}

    /**
     * Compiles and links the particle shader program and creates the vertex buffer.
     *
     * @param muMVPMatrix - Projection matrix used when drawing.
     */
    public void initialize(float[] muMVPMatrix) {
    	
    	projectionMatrix = muMVPMatrix;
    	int vertexShader;
    	int fragmentShader;

    	//Particle shader
    	String vertexSource = "attribute vec4 a_Position;" +
  		"attribute vec4 a_Color;" +
		"uniform mat4 uMVPMatrix;" + 
		"attribute vec2 a_Texture_UV;" + 
		"varying vec2 v_Texture_UV;"+
		"varying vec4 v_Color;"+
		"void main(void)" +
        "{" +   
        "gl_Position = uMVPMatrix * a_Position;" +  		
        "v_Texture_UV = a_Texture_UV;" +  	
        "v_Color = a_Color;" +  
        "}"; 

    	// The output is the texture sample times the vertex colour: white RGB keeps the texture's
    	// colour, and alpha scales its opacity.
    	String fragmentSource = "precision mediump float;" +
    	"uniform sampler2D u_Texture0;" +
		"varying vec2 v_Texture_UV;" +
		"varying vec4 v_Color;" +
        "void main() {" +
        "gl_FragColor = v_Color * texture2D(u_Texture0, v_Texture_UV);" +
        "}";
    		
    	vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

    	GLES20.glShaderSource(vertexShader, vertexSource);
    	GLES20.glCompileShader(vertexShader);
    	GLES20.glShaderSource(fragmentShader, fragmentSource);
    	GLES20.glCompileShader(fragmentShader);
        
    	// Create empty OpenGL ES Program
        mProgram = GLES20.glCreateProgram();             
     
        //Add shader to program
        GLES20.glAttachShader(mProgram, vertexShader);   
        GLES20.glAttachShader(mProgram, fragmentShader); 
        
        //Create program executables
        GLES20.glLinkProgram(mProgram);    
        
        //Set active shader
        GLES20.glUseProgram(mProgram); 

    	//Get handle for OpenGL attributes
		positionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        // These locations are re-queried by bindVertexAttributes and bindTexture on each draw.
        texCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_Texture_UV");
        textureHandle = GLES20.glGetUniformLocation(mProgram, "u_Texture0");
        colorHandle = GLES20.glGetAttribLocation(mProgram, "a_Color");
        
        //Create vertex buffer objects
        bufferIds = new int[1];
        // This buffer is refilled on every draw by bindVertexAttributes. initialize must run on
        // the GL thread with a current context before the first draw.
        GLES20.glGenBuffers(1, bufferIds,0);
                
    }
    
    /**
     * Randomly set particle velocities, scaled by 1/92
     */
    public void randomizeFastVelocity(){
    	
		for (int rand = 0; rand < particleCount; rand++){
		
	   		//Random velocity for particle
	   		float directionX = random.nextFloat()-0.5f;
	   		// Each component lies in [-0.5, 0.5)/92, up to about 0.0054 per call, roughly three
	   		// times the range set by randomizeSlowVelocity.
	   		velocityX[rand] = directionX/92;
        
	   		//Random velocity for particle
	   		float directionY = random.nextFloat()-0.5f;
	   		velocityY[rand] = directionY/92;
		}
    }

    /**
     * Randomly set particle velocities, scaled by 1/300
     */
    public void randomizeSlowVelocity(){
    	
		for (int rand = 0; rand < particleCount; rand++){
		
			//Random velocity for particle
			float directionX = random.nextFloat()-0.5f;
			// Each component lies in [-0.5, 0.5)/300, which is at most about 0.00167 per call.
			velocityX[rand] = directionX/300;
        
			//Random velocity for particle
			float directionY = random.nextFloat()-0.5f;
			velocityY[rand] = directionY/300;
		}
    }
    
    /**
     * Reset emitter state and set all particle bounds to 0
     */
    public void reset(){
    	// With activeCount at 0, the next emit lights only particle 0 again.
    	activeCount = 0;
    	depth = -0.9f;
    	hasVisible = false;
    	elapsedTime = 0;
    	// Zeroing the bounds makes emitParticles place each particle again at the frame it is
    	// given. Alpha, velocities, scale and angle are left unchanged.
    	for (int index = 0; index < leftX.length; index++){
			leftX[index] = 0.0f;
			rightX[index] = 0.0f;
			topY[index] = 0.0f;
			bottomY[index] = 0.0f;
    	}
    }
}
