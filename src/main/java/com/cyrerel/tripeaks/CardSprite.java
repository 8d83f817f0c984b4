/*
 * Draws one textured rectangle with OpenGL ES 2.0 and animates it frame by frame: flipping, moving
 * along an eased path, scaling and fading. setBounds must run first on the GL thread, because it
 * builds the shader program, stores the projection matrix and bounds, and creates the single
 * vertex buffer every draw method reuses. Each draw call rewrites the four interleaved vertices
 * from the current bounds, binds the texture, multiplies projection by a freshly built model
 * matrix and draws a triangle strip. The animation methods share elapsed, scaleTime, rotation and
 * spread, advance them by the caller's ms, and reset them on completion. drawFlipMove and
 * updateMove also read and write static game state held in TriPeaksView.
 */
package com.cyrerel.tripeaks;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Each instance compiles and owns its own shader program and vertex buffer, created in setBounds.
 * So an instance cannot draw until setBounds has run with a current GL context.
 */
class CardSprite {

//
// java variables
//

	private float[]	projMatrix		= new float[16];

	/**
	 * Degrees about the y axis, added to each frame by drawFlip and drawFlipMove and set back to 0
	 * when those animations finish.
	 */
	float 	rotation = 0.0f;

//
// java animation variables
//

	// flags
	boolean done       = false;

	// timers
	long startTime = 0;
	long lastTime = 0;
	/**
	 * Milliseconds accumulated from the ms argument of each animation method. It is one field
	 * shared by all of them, so running two animations on the same sprite at once would mix their
	 * progress.
	 */
	float elapsed = 0;	//time elapsed

	//position
	float left   = 0;
	/**
	 * left and right are the x edges, top and bottom the y edges. The move code computes bottom as
	 * top minus the slot height, so top lies above bottom here.
	 */
	float right  = 0;
	float top    = 0;
	float bottom = 0;
	/**
	 * One z value is used for all four vertices and as the pivot depth when flipping.
	 */
	float depth  = 0;

	/**
	 * Current uniform scale for the eased scale and fade animations. 1.0 means normal size.
	 */
	private float scaleFactor = 1.0f;
	/**
	 * Milliseconds spent in the ease-in phase, counted apart from elapsed. Once it passes
	 * accelTime the scale is pinned to its maximum for the hold phase.
	 */
	private float scaleTime = 0.0f;


//
// sprite properties
//
	private int slotIndex = 99;
	/**
	 * Grown from 0 by drawScaling so the sprite appears from nothing. drawScaling leaves it at 1.0
	 * when finished, and reset() does not touch it.
	 */
	float scaleAmount = 0.0f;

	/**
	 * Returns the eased-scale state to rest and clears ready. drawFlipMove calls it as the last
	 * step of a finished move.
	 */
	private void reset()
	{
		scaleFactor = 1.0f;
		scaleTime   = 0.0f;
		elapsed     = 0.0f;
		ready = false;
	}

	/**
	 * Clears both timestamps. Each animation calls this when it completes.
	 */
	void resetTimers()
	{
		startTime = 0;
		lastTime  = 0;
	}

//
// GL variables
//

	// Texture coordinates
	private float texU0 = 0;
	private float texU1 = 0;
	private float texU2 = 0;
	private float texU3 = 0;

	/**
	 * Suffixes 0 to 3 of the U and V fields name the corners top-left, bottom-left, top-right and
	 * bottom-right. This is the same order the upload methods write vertices in.
	 */
	private float texV0 = 0;
	private float texV1 = 0;
	private float texV2 = 0;
	private float texV3 = 0;

	/**
	 * Fluent setters return this so calls chain, for example setU0(a).setV0(b). The values take
	 * effect on the next uploadTexturedQuad or uploadSpreadQuad.
	 */
	public CardSprite setV0(float v) { texV0 = v; return this; }
	public CardSprite setV1(float v) { texV1 = v; return this; }
	public CardSprite setV2(float v) { texV2 = v; return this; }
	public CardSprite setV3(float v) { texV3 = v; return this; }

	public CardSprite setU0(float u) { texU0 = u; return this; }
	public CardSprite setU1(float u) { texU1 = u; return this; }
	public CardSprite setU2(float u) { texU2 = u; return this; }
	public CardSprite setU3(float u) { texU3 = u; return this; }

	/**
	 * drawFlipMove and updateMove read the start and target on every frame, so set them before the
	 * first frame of a move.
	 */
	public CardSprite setTargetX(float value) { targetX = value; return this; }
	public CardSprite setTargetY(float value) { targetY = value; return this; }
	public CardSprite setStartX(float value) { startX = value; return this; }
	public CardSprite setStartY(float value) { startY = value; return this; }

	/**
	 * Filled by setBounds. The upload methods and bindTexture query the locations again and
	 * overwrite these fields.
	 */
	private int program;
	private int textureLoc;
	private int positionLoc;
	private int colorLoc;
	private int texCoordLoc;

	// Vertex buffer is VEC3 + VEC2
	private float[] vertexData = new float[20];

	/**
	 * Holds the one buffer name made by glGenBuffers. The 20-float vertexData is 4 vertices of xyz
	 * plus uv, so the stride is 5 floats, or 20 bytes.
	 */
	int[] vertexBuffer = new int[1];

	/**
	 * Rebuilt from identity on every draw, so no transform carries over between frames.
	 */
	private float[] modelMatrix = new float[16];

	/**
	 * Vertical amount that uploadSpreadQuad pulls in at the left edge and pushes out at the right
	 * edge during flips. It grows for the first quarter turn and then shrinks.
	 */
	float spread = 0.0f;

//
// sprite animation variables
//

	float targetX = 0.0f;
	float targetY = 0.0f;
	float startX = 0.0f;
	float startY = 0.0f;
	boolean visible = true;
	/**
	 * Set true while an animation method runs and false on the frame it completes.
	 */
	boolean animating = false;
	boolean ready = false;

//
// GL methods
//

	void setBounds(float left, float right, float top, float bottom, float depth, float[] proj)
	{
		// setBounds must run on the GL thread with a current context, before any draw call.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// store projection matrix
		this.projMatrix	= proj;


		int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

		// a_Color has no enabled vertex array, so the shader reads the constant value set with
		// glVertexAttrib4f. The draw methods set it to opaque white, and drawFading lowers its
		// alpha.
		String vertexShaderCode =
			"attribute vec4 a_Position;"
			+ "attribute vec4 a_Color;"
			+ "uniform mat4 uMVPMatrix;"
			+ "attribute vec2 a_Texture_UV;"
			+ "varying vec2 v_Texture_UV;"
			+ "varying vec4 v_Color;"
			+ "void main(void){"
			+ "gl_Position = uMVPMatrix * a_Position;"
			+ "v_Texture_UV = a_Texture_UV;"
			+ "v_Color = a_Color;}";

		// The texture sample is multiplied by the vertex color, so the color's alpha scales the
		// sprite's transparency.
		String fragmentShaderCode =
		  "precision mediump float;"
		  + "uniform sampler2D u_Texture0;"
		  + "varying vec2 v_Texture_UV;"
		  + "varying vec4 v_Color;"
		  // color from vertex shader
		  + "void main() {"
		  // combine diffuse material (texture) with vertex object color
		  + "gl_FragColor = v_Color * texture2D(u_Texture0, v_Texture_UV);}";

		GLES20.glShaderSource(vertexShader, vertexShaderCode);
		GLES20.glCompileShader(vertexShader);

		GLES20.glShaderSource(fragmentShader, fragmentShaderCode);
		GLES20.glCompileShader(fragmentShader);

		program = GLES20.glCreateProgram();

		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);

		GLES20.glLinkProgram(program);

		positionLoc = GLES20.glGetAttribLocation(program, "a_Position");
		texCoordLoc = GLES20.glGetAttribLocation(program, "a_Texture_UV");
		textureLoc = GLES20.glGetUniformLocation(program, "u_Texture0");
		colorLoc = GLES20.glGetAttribLocation(program, "a_Color");

		// The bounds must be stored before uploadQuad, which reads them to build the vertices.
		this.left   = left;
		this.right  = right;
		this.top    = top;
		this.bottom = bottom;
		this.depth  = depth;
		// A new array on each call, so calling setBounds again makes a new buffer name rather than
		// reusing the old one.
		vertexBuffer = new int[1];

		GLES20.glGenBuffers(1, vertexBuffer, 0);

		// Upload the vertex data to the VBO
		uploadQuad(program);
	}

	/**
	 * Builds the quad with uv from 0 to 1, showing the whole texture. Vertex order TL, BL, TR, BR
	 * makes the strip's two triangles (TL,BL,TR) and (BL,TR,BR).
	 */
	private void uploadQuad(int program)
	{
		//TOPLEFT
		vertexData[0 ] = left;
		vertexData[1 ] = top;
		vertexData[2 ] = depth;
		vertexData[3 ] = 0.0f;
		vertexData[4 ] = 0.0f;
		//BOTLEFT
		vertexData[5 ] = left;
		vertexData[6 ] = bottom;
		vertexData[7 ] = depth;
		vertexData[8 ] = 0.0f;
		vertexData[9 ] = 1.0f;
		//TOPRIGHT
		vertexData[10] = right;
		vertexData[11] = top;
		vertexData[12] = depth;
		vertexData[13] = 1.0f;
		vertexData[14] = 0.0f;
		//BOTRIGHT
		vertexData[15] = right;
		vertexData[16] = bottom;
		vertexData[17] = depth;
		vertexData[18] = 1.0f;
		vertexData[19] = 1.0f;

		// A direct buffer in native byte order is needed because GL copies from native memory: 20
		// floats times 4 bytes gives 80 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = bb.asFloatBuffer();
		floatBuffer.put(vertexData);
		floatBuffer.position(0);

		// The buffer must be bound before glVertexAttribPointer, because the pointer offsets are
		// taken relative to the bound buffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
		GLES20.glBufferData(
			GLES20.GL_ARRAY_BUFFER,
			floatBuffer.limit() * 4,
			floatBuffer,
			GLES20.GL_STATIC_DRAW);

		// layout of attributes
		positionLoc = GLES20.glGetAttribLocation(program, "a_Position");

		// Bind coordinates
		GLES20.glVertexAttribPointer(
			positionLoc,
			3,
			GLES20.GL_FLOAT,
			false,
			5 * 4,
			0);

		// Position reads 3 floats at byte offset 0 of each 20-byte vertex. Texture coordinates,
		// set up next, read 2 floats at offset 12.
		GLES20.glEnableVertexAttribArray(positionLoc);

		// Texture coords
		texCoordLoc = GLES20.glGetAttribLocation(program, "a_Texture_UV");

		GLES20.glVertexAttribPointer(
			texCoordLoc,
			2,
			GLES20.GL_FLOAT,
			false,
			5 *4,
			3 * 4);

		GLES20.glEnableVertexAttribArray(texCoordLoc);
	}

	/**
	 * Same layout as uploadQuad, but the uv come from the texU and texV fields. This draws a
	 * sub-rectangle of the texture, such as one cell of an atlas.
	 */
	private void uploadTexturedQuad(int program)
	{
		//TOPLEFT
		vertexData[0 ] = left;
		vertexData[1 ] = top;
		vertexData[2 ] = depth;
		vertexData[3 ] = texU0;
		vertexData[4 ] = texV0;
		//BOTLEFT
		vertexData[5 ] = left;
		vertexData[6 ] = bottom;
		vertexData[7 ] = depth;
		vertexData[8 ] = texU1;
		vertexData[9 ] = texV1;
		//TOPRIGHT
		vertexData[10] = right;
		vertexData[11] = top;
		vertexData[12] = depth;
		vertexData[13] = texU2;
		vertexData[14] = texV2;
		//BOTRIGHT
		vertexData[15] = right;
		vertexData[16] = bottom;
		vertexData[17] = depth;
		vertexData[18] = texU3;
		vertexData[19] = texV3;

		ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = bb.asFloatBuffer();
		floatBuffer.put(vertexData);
		floatBuffer.position(0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
		GLES20.glBufferData(
			GLES20.GL_ARRAY_BUFFER,
			floatBuffer.limit() * 4,
			floatBuffer,
			GLES20.GL_STATIC_DRAW);

		// layout of attributes
		positionLoc = GLES20.glGetAttribLocation(program, "a_Position");

		// Bind coordinates
		GLES20.glVertexAttribPointer(
			positionLoc,
			3,
			GLES20.GL_FLOAT,
			false,
			5 * 4,
			0);

		GLES20.glEnableVertexAttribArray(positionLoc);

		// Texture coords
		texCoordLoc = GLES20.glGetAttribLocation(program, "a_Texture_UV");

		GLES20.glVertexAttribPointer(
			texCoordLoc,
			2,
			GLES20.GL_FLOAT,
			false,
			5 *4,
			3 * 4);

		GLES20.glEnableVertexAttribArray(texCoordLoc);
	}

	/**
	 * Turns the rectangle into a trapezoid. For top 1, bottom 0 and spread 0.1, the left edge runs
	 * from 0.9 to 0.1 and the right edge from 1.1 to -0.1, so the card looks tilted while it
	 * rotates.
	 */
	private void uploadSpreadQuad(int program)
	{
		//TOPLEFT
		vertexData[0 ] = left;
		vertexData[1 ] = top - spread;
		vertexData[2 ] = depth;
		vertexData[3 ] = texU0;
		vertexData[4 ] = texV0;
		//BOTLEFT
		vertexData[5 ] = left;
		vertexData[6 ] = bottom + spread;
		vertexData[7 ] = depth;
		vertexData[8 ] = texU1;
		vertexData[9 ] = texV1;
		//TOPRIGHT
		vertexData[10] = right;
		vertexData[11] = top + spread;
		vertexData[12] = depth;
		vertexData[13] = texU2;
		vertexData[14] = texV2;
		//BOTRIGHT
		vertexData[15] = right;
		vertexData[16] = bottom - spread;
		vertexData[17] = depth;
		vertexData[18] = texU3;
		vertexData[19] = texV3;

		ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = bb.asFloatBuffer();
		floatBuffer.put(vertexData);
		floatBuffer.position(0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
		GLES20.glBufferData(
			GLES20.GL_ARRAY_BUFFER,
			floatBuffer.limit() * 4,
			floatBuffer,
			GLES20.GL_STATIC_DRAW);

		// layout of attributes
		positionLoc = GLES20.glGetAttribLocation(program, "a_Position");

		// Bind coordinates
		GLES20.glVertexAttribPointer(
			positionLoc,
			3,
			GLES20.GL_FLOAT,
			false,
			5 * 4,
			0);

		GLES20.glEnableVertexAttribArray(positionLoc);

		// Texture coords
		texCoordLoc = GLES20.glGetAttribLocation(program, "a_Texture_UV");

		GLES20.glVertexAttribPointer(
			texCoordLoc,
			2,
			GLES20.GL_FLOAT,
			false,
			5 *4,
			3 * 4);

		GLES20.glEnableVertexAttribArray(texCoordLoc);
	}

	/**
	 * Points the sampler at texture unit 0 and binds the texture on the active unit. glUniform1i
	 * needs the program in use, which every caller sets first.
	 */
	private void bindTexture(int texture)
	{
		textureLoc = GLES20.glGetUniformLocation(program, "u_Texture0");
		GLES20.glUniform1i(textureLoc, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
	}

	/**
	 * Stores all eight corner coordinates at once, with each argument pair in corner order 0 to 3.
	 */
	public void setTexCoords(float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3) {
		texU0 = u0;
		texU1 = u1;
		texU2 = u2;
		texU3 = u3;
		texV0 = v0;
		texV1 = v1;
		texV2 = v2;
		texV3 = v3;
	}

	/**
	 * type chooses the coordinate table: 0 for cards, 1 for grid and 2 for edges. Any other value
	 * keeps the current coordinates. For types 1 and 2, bottom-left takes the S0/T0 entries,
	 * top-right U1/V1 and bottom-right S1/T1.
	 */
	void drawCell(int texture, int type, int slot) {
		GLES20.glUseProgram(program);
		if(type == 0) {
			texU0 = CardTextureLoader.cardU0[slot];
			texU1 = CardTextureLoader.cardU1[slot];
			texU2 = CardTextureLoader.cardU2[slot];
			texU3 = CardTextureLoader.cardU3[slot];
			texV0 = CardTextureLoader.cardV0[slot];
			texV1 = CardTextureLoader.cardV1[slot];
			texV2 = CardTextureLoader.cardV2[slot];
			texV3 = CardTextureLoader.cardV3[slot];
		}
		else if(type == 1) {
			texU0 = CardTextureLoader.gridU0[slot];
			texU1 = CardTextureLoader.gridS0[slot];
			texU2 = CardTextureLoader.gridU1[slot];
			texU3 = CardTextureLoader.gridS1[slot];
			texV0 = CardTextureLoader.gridV0[slot];
			texV1 = CardTextureLoader.gridT0[slot];
			texV2 = CardTextureLoader.gridV1[slot];
			texV3 = CardTextureLoader.gridT1[slot];
		}
		else if(type == 2) {
			texU0 = CardTextureLoader.edgeU0[slot];
			texU1 = CardTextureLoader.edgeS0[slot];
			texU2 = CardTextureLoader.edgeU1[slot];
			texU3 = CardTextureLoader.edgeS1[slot];
			texV0 = CardTextureLoader.edgeV0[slot];
			texV1 = CardTextureLoader.edgeT0[slot];
			texV2 = CardTextureLoader.edgeV1[slot];
			texV3 = CardTextureLoader.edgeT1[slot];
		}
		setTexCoords(texU0, texV0, texU1, texV1, texU2, texV2, texU3, texV3);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_ALPHA);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// The model matrix is identity here, so the matrix sent to the shader equals the
		// projection.
		float [] mvpMatrix = new float[16];
		uploadTexturedQuad(program);
		bindTexture(texture);
		int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		//Draw rectangle
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// The cleanup below disables both arrays, restores opaque white, and unbinds the buffer,
		// texture and program. The next draw then starts from a known state.
		GLES20.glDisable(GLES20.GL_BLEND);

		//clear buffers
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);
	}

	/**
	 * First undoes whatever state a previous draw left, then draws the full texture. It does not
	 * unbind afterwards, so its program, blending and arrays stay active until the next draw.
	 */
	void drawFrame(int texture)
	{
		//turn off program and put on sprite program
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);
		GLES20.glUseProgram(0);

		//draw sprite
		GLES20.glUseProgram(program);
    	GLES20.glEnable(GLES20.GL_BLEND);
    	GLES20.glEnable(GLES20.GL_ALPHA);
    	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		float [] mvpMatrix = new float[16];
		uploadQuad(program);
		bindTexture(texture);

		int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

		Matrix.setIdentityM(modelMatrix, 0);
      	Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);
      	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

      	//Draw sprite
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Same full-texture draw as drawFrame, but the cleanup runs after drawing instead of before.
	 */
	void drawStatic(int texture)
	{
		//draw sprite
		GLES20.glUseProgram(program);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_ALPHA);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		float [] mvpMatrix = new float[16];
		uploadQuad(program);
		bindTexture(texture);

		int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

		//Draw sprite
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisable(GLES20.GL_BLEND);

		//clear buffers
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);
	}

	/**
	 * Moves and flips a card in one pass. r = 90 * elapsed / moveTime, so for moveTime 400 and
	 * elapsed 200, r is 45 and sin gives 0.707, placing the card 70.7% of the way along. Rotation
	 * grows by rotateSpeed / moveTime per ms, reaching about rotateSpeed degrees over the whole
	 * move.
	 */
	void drawFlipMove(int position, int texture, float rotateSpeed, float moveTime, long ms)
	{
		//draw sprite
		GLES20.glUseProgram(program);
    	GLES20.glEnable(GLES20.GL_BLEND);
    	GLES20.glEnable(GLES20.GL_ALPHA);
    	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		float [] mvpMatrix = new float[16];

		//set flag for card move currently executing
		TriPeaksView.cardMoving = true;

		//calculate current location of this card for drawing, according to start-end and elapsed time
		float r = 90 * (elapsed / moveTime);
		float current = elapsed;

		// Frames within 1 ms of moveTime skip the position and rotation update and draw with the
		// last bounds.
		if(current + 1 < moveTime)
		{
			float prevRotation = rotation;
			rotation += (rotateSpeed/moveTime)*ms;
			animating = true;

			//vertical spread grows for the first quarter turn, then shrinks
			spread = prevRotation < 90
					? spread + ( ( TriPeaksView.buttonHeight / 10.0f ) / ( moveTime / 2.0f) )*ms
					: spread - ( ( TriPeaksView.buttonHeight / 10.0f ) / ( moveTime / 2.0f) )*ms;

			//start and target positions
			float x0 = startX;
			float y0 = startY;
			float x1 = targetX;
			float y1 = targetY;

			//vector direction for direction of movement
			float xComp = x1 - x0;
			float yComp = y1 - y0;

			//new position eased along a sine curve
			float x = xComp * (float) Math.sin(Math.toRadians(r)) + x0;
			float y = (yComp * (float) Math.sin(Math.toRadians(r))) + y0;

			// Publishes the card's current rectangle in TriPeaksView. The max y is the min y minus
			// the slot's height.
			TriPeaksView.savedMinX[position] = x;
			TriPeaksView.savedMinY[position] = y;
			TriPeaksView.savedMaxX[position] = TriPeaksView.savedMinX[position]+TriPeaksView.slotMaxX[position]-TriPeaksView.slotMinX[position];
			TriPeaksView.savedMaxY[position] = TriPeaksView.savedMinY[position]-TriPeaksView.slotMaxY[position]+TriPeaksView.slotMinY[position];

			left   = TriPeaksView.savedMinX[position];
			top    = TriPeaksView.savedMinY[position];
			right  = TriPeaksView.savedMaxX[position];
			bottom = TriPeaksView.savedMaxY[position];

			//clamp to the resting slot once past it
			if (TriPeaksView.savedMinY[position] > TriPeaksView.slotMaxY[position]) {
				TriPeaksView.savedMaxY[position] = TriPeaksView.slotMinY[position];
				TriPeaksView.savedMinX[position] = TriPeaksView.slotMinX[position];
				TriPeaksView.savedMinY[position] = TriPeaksView.slotMaxY[position];
				TriPeaksView.savedMaxX[position] = TriPeaksView.slotMaxX[position];
			}
		}

		// The upload follows the bounds update so the new position is drawn this frame.
		uploadSpreadQuad(program);
		bindTexture(texture);

		// elapsed advances after r was computed, so each frame's position uses the time at the
		// frame's start.
		elapsed += (float) ms;
		Matrix.setIdentityM(modelMatrix, 0);
		// Translate to the center, rotate about y, then translate back. This spins the card about
		// its own center; swapping the order would rotate it about the origin.
		Matrix.translateM(modelMatrix, 0, (left + right) / 2.0f, (top + bottom) / 2.0f, depth);
		Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 1.0f, 0.0f);
		Matrix.translateM(modelMatrix, 0, -(left + right) / 2.0f, -(top + bottom) / 2.0f, -depth);
      	Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

      	int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
      	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		//Draw sprite
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    	//clear buffers
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);
		// On completion, clears every animation field, snaps the bounds to the slot with top at
		// slotMaxY and bottom at slotMinY, and marks the position empty with 99.
		if(elapsed >= moveTime) {
			rotation = 0.0f;
			elapsed = 0.0f;
			animating = false;
			spread = 0.0f;
			resetTimers();

			//snap the sprite back to its resting slot
			left	= TriPeaksView.slotMinX[position];
			right	= TriPeaksView.slotMaxX[position];
			top		= TriPeaksView.slotMaxY[position];
			bottom	= TriPeaksView.slotMinY[position];

			//delete the dealt card from this position
			TriPeaksView.pickOrder[position] = 99;

			//if this card was dealt from the stock pile
			if(TriPeaksView.dealtFromStock) {
				//set card at rest to be the one just dealt
				TriPeaksView.savedMinX[position] = TriPeaksView.slotMinX[position];
				TriPeaksView.savedMaxX[position] = TriPeaksView.slotMaxX[position];
				TriPeaksView.savedMinY[position] = TriPeaksView.slotMaxY[position];
				TriPeaksView.savedMaxY[position] = TriPeaksView.slotMinY[position];

				TriPeaksView.takeDealtCard();
				TriPeaksView.dealtFromStock = false;
				//card has been used up in Stock pile so remove it from the pick order
				TriPeaksView.pickOrder[position] = 99;
			}

			// cardMoving is cleared before checkTableCleared, so that check sees no card in motion.
			// reset() also clears ready.
			TriPeaksView.cardMoving = false;
			TriPeaksView.pickOrder[position] = 99; // remove card from pick stack
			TriPeaksView.checkTableCleared();
			reset();
		}
	}

	/**
	 * Grows the sprite linearly about its center. For duration 500 and ms 16, scaleAmount rises
	 * 0.032 per frame and reaches 1 after about 31 frames. On the finishing frame it is forced to
	 * exactly 1 and winShown is set.
	 */
	void drawScaling(int texture, float duration, float ms)
	{
		//draw sprite
		GLES20.glUseProgram(program);
		float [] mvpMatrix = new float[16]; //matrix w/ movement * projection

		animating = true;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_ALPHA);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		uploadQuad(program);
		bindTexture(texture);

		//linear scale step per frame
		float scaleRate = ms / duration;

		elapsed += ms;

		//grow until duration is reached, then settle at full size
		if(elapsed < duration)
		{
			scaleAmount += scaleRate;
		}
		else if(elapsed >= duration)
		{
			animating = false;
			scaleAmount = 1.0f;
			elapsed = 0.0f;
			TriPeaksView.winShown = true;
		}
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, (left+right)/2.0f, (bottom+top)/2.0f, 0.0f);
		// The z scale stays 1 so only width and height change.
		Matrix.scaleM(modelMatrix, 0, scaleAmount, scaleAmount, 1);
		Matrix.translateM(modelMatrix, 0, -(left+right)/2.0f, -(bottom+top)/2.0f, 0.0f);

      	Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

      	int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
      	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

      	//Draw sprite
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		//clear buffers
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);
	}

	/**
	 * Eases the scale from 1 to maxScale along a sine curve over accelTime, holds it for holdTime,
	 * then returns to 1. For maxScale 1.5, accelTime 300 and elapsed 150, the angle is 45 and the
	 * factor is 1 + 0.5 * 0.707 = 1.354.
	 */
	void drawEaseScale(int texture, float maxScale, float accelTime,  float holdTime, long ms)
	{
		//draw sprite
		GLES20.glUseProgram(program);
		float [] mvpMatrix = new float[16]; //matrix w/ movement * projection

		animating = true;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_ALPHA);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		uploadQuad(program);
		bindTexture(texture);

		// elapsed advances before the sine is computed, so the first frame already uses ms rather
		// than 0.
		elapsed += (float)ms;

		//sine eased scaling factor
		float scaleRate1 = 90 * (elapsed / accelTime);
		float multiplier = (float) Math.sin(Math.toRadians(scaleRate1));
		float scaleRate2 = (maxScale-1)*multiplier;

		//ease in until accelTime, then hold at maxScale
		if(scaleTime <= accelTime)
		{
			scaleFactor = 1.0f + scaleRate2;
			scaleTime += (float)ms;
		}
		else if(scaleTime > accelTime)
		{
			scaleFactor = maxScale;
		}


		// The finish test adds the ease and hold times. It resets scaleFactor to 1 before the
		// matrix is built, so the finishing frame draws at normal size.
		if(elapsed >= accelTime+holdTime)
		{
			animating = false;
			scaleFactor = 1.0f;
			scaleTime = 0.0f;
			elapsed = 0.0f;
			resetTimers();
		}

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, (left+right)/2.0f, (bottom+top)/2.0f, 0.0f);
		Matrix.scaleM(modelMatrix, 0, scaleFactor, scaleFactor, 1);
		Matrix.translateM(modelMatrix, 0, -(left+right)/2.0f, -(bottom+top)/2.0f, 0.0f);

      	Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

      	int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
      	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

      	//Draw sprite
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		//clear buffers
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);
	}

	/**
	 * Same eased scale as drawEaseScale, but drawn with the sub-rectangle texture coordinates in
	 * texU and texV.
	 */
	void drawScaled(int texture, float maxScale, float accelTime,  float holdTime, long ms)
	{
		//draw sprite
		GLES20.glUseProgram(program);
		float [] mvpMatrix = new float[16]; //matrix w/ movement * projection

		animating = true;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_ALPHA);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		uploadTexturedQuad(program);
		bindTexture(texture);

		elapsed += (float)ms;

		//sine eased scaling factor
		float scaleRate1 = 90 * (elapsed / accelTime);
		float multiplier = (float) Math.sin(Math.toRadians(scaleRate1));
		float scaleRate2 = (maxScale-1)*multiplier;

		//ease in until accelTime, then hold at maxScale
		if(scaleTime <= accelTime)
		{
			scaleFactor = 1.0f + scaleRate2;
			scaleTime += (float)ms;
		}
		else if(scaleTime > accelTime)
		{
			scaleFactor = maxScale;
		}


		if(elapsed >= accelTime+holdTime)
		{
			animating = false;
			scaleFactor = 1.0f;
			scaleTime = 0.0f;
			elapsed = 0.0f;
			resetTimers();
		}

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, (left+right)/2.0f, (bottom+top)/2.0f, 0.0f);
		Matrix.scaleM(modelMatrix, 0, scaleFactor, scaleFactor, 1);
		Matrix.translateM(modelMatrix, 0, -(left+right)/2.0f, -(bottom+top)/2.0f, 0.0f);

      	Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

      	int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
      	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

      	//Draw sprite
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		//clear buffers
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);
	}

	/**
	 * Additive blending (dest factor ONE) brightens what lies beneath. The scale eases from 0.5
	 * toward maxScale while alpha falls linearly. For accelTime 400, elapsed 100 and maxScale 2,
	 * alpha is 0.75 and the scale is 0.5 + 1.5 * 0.383 = 1.074.
	 */
	void drawFading(int texture, float maxScale, float accelTime, float holdTime, long ms)
	{
		//draw sprite
		GLES20.glUseProgram(program);
		float [] mvpMatrix = new float[16]; //matrix w/ movement * projection

		animating = true;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

		uploadQuad(program);
		bindTexture(texture);

		elapsed += (float)ms;

		//sine eased scaling factor
		float scaleRate1 = 90 * (elapsed / accelTime);
		float multiplier = (float) Math.sin(Math.toRadians(scaleRate1));
		float scaleRate2 = (maxScale-0.5f)*multiplier;
		//fade out over accelTime
		float alpha = 1.0f - (elapsed / accelTime);

		//ease in until accelTime, then hold at maxScale
		if(scaleTime <= accelTime)
		{
			scaleFactor = 0.5f + scaleRate2;
			scaleTime += (float)ms;
		}
		else if(scaleTime > accelTime)
		{
			scaleFactor = maxScale;
		}


		if(elapsed >= accelTime+holdTime)
		{
			animating = false;
			scaleFactor = 1.0f;
			scaleTime = 0.0f;
			elapsed = 0.0f;

			resetTimers();
		}

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, (left+right)/2.0f, (bottom+top)/2.0f, 0.0f);
		Matrix.scaleM(modelMatrix, 0, scaleFactor, scaleFactor, 1);
		Matrix.translateM(modelMatrix, 0, -(left+right)/2.0f, -(bottom+top)/2.0f, 0.0f);

      	Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

      	int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
      	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

      	//Draw sprite
      	GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, alpha);
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    	// Restoring opaque white keeps the fade's alpha from reaching later draws.
    	GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);
	}

	/**
	 * Flips the card in place with no movement. rotation and spread keep advancing through the
	 * hold period, and everything resets once moveTime + holdTime has elapsed.
	 */
	void drawFlip(int texture, float rotateSpeed, float moveTime, float holdTime, long ms)
	{
		//draw sprite
		GLES20.glUseProgram(program);
		float [] mvpMatrix = new float[16]; //matrix w/ movement * projection

		GLES20.glEnable(GLES20.GL_BLEND);
    	GLES20.glEnable(GLES20.GL_ALPHA);
    	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		float prevRotation = rotation;
		animating = true;
		rotation += (rotateSpeed/moveTime)*ms;

		//vertical spread grows for the first quarter turn, then shrinks
		spread = prevRotation < 90
				? spread + ( ( TriPeaksView.buttonHeight / 10.0f ) / ( moveTime / 2.0f) )*ms
				: spread - ( ( TriPeaksView.buttonHeight / 10.0f ) / ( moveTime / 2.0f) )*ms;

		uploadSpreadQuad(program);
		bindTexture(texture);

		elapsed += (float) ms;


		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, (left+right)/2.0f, (top+bottom)/2.0f, depth);
		Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 1.0f, 0.0f);
		Matrix.translateM(modelMatrix, 0, -(left+right)/2.0f, -(top+bottom)/2.0f, -depth);
      	Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

      	int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
      	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		//Draw sprite
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glVertexAttrib4f(colorLoc, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(texCoordLoc);

		GLES20.glUseProgram(0);

		if(elapsed >= moveTime+holdTime)
		{
			rotation = 0.0f;
			elapsed = 0.0f;
			animating = false;
			spread = 0.0f;
			done = false;

			resetTimers();
		}
	}

	/**
	 * Moves the bounds only, with no drawing, along the same sine ease as drawFlipMove. Slot 28's
	 * rectangle is the stop point: the card snaps to it if its bottom drops below that slot, or if
	 * it passes that slot's left edge on a stock deal.
	 */
	void updateMove(int position, float moveTime, long ms)
	{
		slotIndex = position;
		TriPeaksView.cardMoving = true;

		elapsed += ms;

		//start and target positions
		float x0 = startX;
		float y0 = startY;
		float xComp = targetX - x0;
		float yComp = targetY - y0;

		//new position eased along a sine curve
		float x = xComp * (float) Math.sin(Math.toRadians(elapsed / moveTime * 90.0f)) + x0;
		float y = yComp * (float) Math.sin(Math.toRadians(elapsed / moveTime * 90.0f)) + y0;

		// At exactly elapsed == moveTime this branch runs, not the else, so completion waits for
		// the next call.
		if(elapsed <= moveTime)
		{
			left   = x;
			top    = y;
			right  = x + TriPeaksView.slotMaxX[position] - TriPeaksView.slotMinX[position];
			bottom = y - TriPeaksView.slotMaxY[position] + TriPeaksView.slotMinY[position];

			//do not travel past slot 28
			if(bottom < TriPeaksView.slotMinY[28]) {
				bottom = TriPeaksView.slotMinY[28];
				left   = TriPeaksView.slotMinX[28];
				top    = TriPeaksView.slotMaxY[28];
				right  = TriPeaksView.slotMaxX[28];
			}
			if(TriPeaksView.dealtFromStock && left < TriPeaksView.slotMinX[28]) {
				bottom = TriPeaksView.slotMinY[28];
				left   = TriPeaksView.slotMinX[28];
				top    = TriPeaksView.slotMaxY[28];
				right  = TriPeaksView.slotMaxX[28];
			}
		}
		else if(elapsed >= moveTime)
		{
			// A tableau card at a position below 28 becomes the stock card, and its tableau entry
			// is set to 99, the empty marker.
			if(!TriPeaksView.dealtFromStock) {
				if(position < 28) {
					TriPeaksView.stockCard = TriPeaksView.tableauCards[position];
					TriPeaksView.tableauCards[position] = 99;
				}
				TriPeaksView.pickOrder[position] = 99;
				TriPeaksView.revealPeak(position);
				if(TriPeaksView.effectsOn) {
					TriPeaksView.landingBursts[position].hasVisible = true;
				}
			}
			else {
				// A stock deal moves the saved rectangle of slot 30 to that slot's resting place
				// before takeDealtCard.
				TriPeaksView.savedMinX[30] = TriPeaksView.slotMinX[30];
				TriPeaksView.savedMaxX[30] = TriPeaksView.slotMaxX[30];
				TriPeaksView.savedMinY[30] = TriPeaksView.slotMaxY[30];
				TriPeaksView.savedMaxY[30] = TriPeaksView.slotMinY[30];
				TriPeaksView.takeDealtCard();
				TriPeaksView.dealtFromStock = false;
				TriPeaksView.pickOrder[position] = 99;
			}

			//movement is over once no card is left in the pick order
			boolean cardsLeft = false;
			for(int n = 0; n < TriPeaksView.pickOrder.length; n++) {
				if(TriPeaksView.pickOrder[n] != 99) {
					cardsLeft = true;
					break;
				}
			}
			if(!cardsLeft) {
				TriPeaksView.cardMoving = false;
			}
			TriPeaksView.checkTableCleared();
			elapsed = 0.0f;
			resetTimers();
		}
	}
}
