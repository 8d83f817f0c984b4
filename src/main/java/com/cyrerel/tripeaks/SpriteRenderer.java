/*
 * Draws textured quads with one GLES 2.0 shader program and one vertex buffer object. initialize
 * compiles and links the program and creates the buffer, so it must run before draw, on the GL
 * thread. Each draw copies the first quadCount quads of a vertex array into that buffer and points
 * the position and UV attributes into it. It then binds the texture to the sampler, sets the MVP
 * uniform from the stored projection matrix and draws the triangles. Afterwards it unbinds the
 * buffer, texture and program and disables both attribute arrays, which the next draw enables
 * again.
 */
package com.cyrerel.tripeaks;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class SpriteRenderer {
    private int positionHandle;
    private int program;
    private int colorHandle;
    private int textureHandle;
    private int uvHandle;
    int[] bufferIds = new int[1];
    private float[] modelMatrix = new float[16];
    private float[] projectionMatrix = new float[16];

    /**
     * Sets the u_Texture0 sampler to unit 0 and binds the texture there. The uniform call needs
     * the program to be in use, which draw ensures by calling glUseProgram first.
     */
    private void bindTexture(int textureId) {
        this.textureHandle = GLES20.glGetUniformLocation(this.program, "u_Texture0");
        GLES20.glUniform1i(this.textureHandle, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }
    
    /**
     * Copies only the first quadCount * 30 floats, so vertices must hold at least that many or the
     * loop throws ArrayIndexOutOfBoundsException; for example, 31 quads need 930 floats. The
     * buffer is bound before the attribute pointers are set, so their byte offsets refer to it.
     */
    private void uploadVertices(int programId, int quadCount, float[] vertices) {
        // Each quad is two triangles of 3 vertices with 5 floats (x, y, z, u, v)
        float[] quadVertices = new float[quadCount * 30];
        for (int i = 0; i < quadVertices.length; ++i) {
            quadVertices[i] = vertices[i];
        }
        final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(quadVertices);
        vertexBuffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0]);
        // limit() counts floats, so the size in bytes is four times that: 930 floats upload 3720
        // bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
        this.positionHandle = GLES20.glGetAttribLocation(programId, "a_Position");
        // The stride of 20 bytes is 5 floats. UV data starts 12 bytes in, after the 3 position
        // floats.
        GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        this.uvHandle = GLES20.glGetAttribLocation(programId, "a_Texture_UV");
        GLES20.glVertexAttribPointer(this.uvHandle, 2, GLES20.GL_FLOAT, false, 20, 12);
        GLES20.glEnableVertexAttribArray(this.uvHandle);
    }

    void initialize(float[] projectionMat) {
        // Stores a reference to the caller's array, not a copy, so later changes to it apply to
        // every following draw.
        this.projectionMatrix = projectionMat;

        final int vertexShader   = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        final int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        GLES20.glShaderSource(vertexShader, "attribute vec4 a_Position;attribute vec4 a_Color;uniform mat4 uMVPMatrix;attribute vec2 a_Texture_UV;varying vec2 v_Texture_UV;varying vec4 v_Color;void main(void){gl_Position = uMVPMatrix * a_Position;v_Texture_UV = a_Texture_UV;v_Color = a_Color;}");
        GLES20.glCompileShader(vertexShader);
        GLES20.glShaderSource(fragmentShader, "precision mediump float;uniform sampler2D u_Texture0;varying vec2 v_Texture_UV;varying vec4 v_Color;void main() {gl_FragColor = v_Color * texture2D(u_Texture0, v_Texture_UV);}");
        GLES20.glCompileShader(fragmentShader);

        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vertexShader);
        GLES20.glAttachShader(this.program, fragmentShader);
        GLES20.glLinkProgram(this.program);
        GLES20.glUseProgram(this.program);
        this.positionHandle = GLES20.glGetAttribLocation(this.program, "a_Position");
        this.uvHandle = GLES20.glGetAttribLocation(this.program, "a_Texture_UV");
        this.textureHandle = GLES20.glGetUniformLocation(this.program, "u_Texture0");
        this.colorHandle = GLES20.glGetAttribLocation(this.program, "a_Color");

        this.bufferIds = new int[1];
        GLES20.glGenBuffers(1, this.bufferIds, 0);
        
        // Fills the new buffer once with 31 quads from the shared card vertex array.
        uploadVertices(this.program, 31, TriPeaksView.cardVertices);
    }

    void draw(int textureId, int quadCount, float[] vertices) {
        GLES20.glUseProgram(this.program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_ALPHA);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        final float[] modelSrc = new float[16];
        uploadVertices(this.program, quadCount, vertices);
        bindTexture(textureId);
        final int mvpHandle = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        // With an identity model matrix, the MVP sent to the shader equals the projection matrix.
        Matrix.setIdentityM(this.modelMatrix, 0);
        Matrix.multiplyMM(modelSrc, 0, this.projectionMatrix, 0, this.modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelSrc, 0);
        // The a_Color array is never enabled, so this constant is what multiplies the texture
        // color in the shader. It is set to opaque white before every draw, the first included.
        GLES20.glVertexAttrib4f(this.colorHandle, 1.0f, 1.0f, 1.0f, 1.0f);
        // 6 vertices per quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, quadCount * 6);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(this.positionHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(this.uvHandle);
        GLES20.glUseProgram(0);
    }

}
