/*
 * Wraps one shader program that draws a texture onto a quad, usually into the bound framebuffer.
 * Every draw entry point funnels into drawPass. That method builds the program lazily, binds it
 * and points the attributes at caller-given or built-in buffers. It then binds the input texture
 * to unit 0, lets subclasses bind a second texture and upload uniforms, draws a four-vertex strip
 * and undoes its attribute and texture bindings. GL ids and cached locations belong to one
 * context, so destroy deletes them and restart merely drops them.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

import com.elvaren.android.engine.base.common.GlUtils;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.base.common.TextureCoords;
import com.elvaren.android.engine.texture.Viewport;

import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * One GL program drawing a texture over a quad. Without other sources it copies the texture:
 * attributes aPosition and aTextureCoord, sampler sTexture on unit 0. Subclasses add uniforms in
 * applyUniforms/uploadUniforms, a second texture in bindSecondTexture, and size-dependent values
 * in onOutputSizeChanged/onSizeChanged. GL work happens on the thread that owns the context;
 * the program is built on first use there.
 */
public class ImageFilter implements Cloneable {
    /**
     * Passes clip-space positions straight through and hands the first two texture coordinates to
     * the fragment stage, where the copy shader samples sTexture unchanged.
     */
    static final String COPY_VERTEX = "attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n";
    static final String COPY_FRAGMENT = "varying mediump vec2 vTextureCoord;\nuniform mediump sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";

    /** Full-screen quad: bottom left, bottom right, top left, top right. */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    protected String vertexShader;
    protected String fragmentShader;
    protected String name;
    protected String filterName;
    protected boolean flipped;
    protected boolean offscreen;
    /** When false, a chain does not pass output size changes on to this filter. */
    protected boolean sizeDependent = true;
    /** A texel size given by the caller, kept across output size changes. */
    protected boolean texelSizeSet;

    private final FloatBuffer quadBuffer = GlUtils.toFloatBuffer(QUAD);
    // Copies a texture as it lies, so framebuffer textures keep their orientation pass after pass.
    private final FloatBuffer copyCoordBuffer = GlUtils.toFloatBuffer(TextureCoords.getCoords(Rotation.NORMAL, false, true));
    /**
     * Cached locations are valid only for the current program, so setup and forget both clear this
     * map.
     */
    private final HashMap<String, Integer> locations = new HashMap<String, Integer>();
    private int program;
    private int vertexBuffer;
    /**
     * This flag is the only guard against rebuilding, so it must drop whenever the program id is
     * lost or deleted.
     */
    private boolean initialized;

    public ImageFilter() {
        this(COPY_VERTEX, COPY_FRAGMENT);
    }

    public ImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the program and the interleaved quad buffer (x, y, z, s, t per vertex).
     */
    public void setup() {
        program = GlUtils.createProgram(vertexShader, fragmentShader);
        // Each vertex holds five floats with a stride of 20 bytes. This buffer object is exposed
        // through getVertexBuffer, whereas drawPass feeds attributes from client-side
        // FloatBuffers.
        vertexBuffer = GlUtils.createVbo(new float[]{
                -1f, -1f, 0f, 0f, 0f,
                1f, -1f, 0f, 1f, 0f,
                -1f, 1f, 0f, 0f, 1f,
                1f, 1f, 0f, 1f, 1f,
        });
        // Drops locations looked up against a previous program id.
        locations.clear();
        initialized = true;
    }

    /** Builds the program unless it is already built on the current context. */
    public void init() {
        if (!initialized) {
            setup();
        }
    }

    public void release() {
        destroy();
    }

    public void destroy() {
        // Deletion is attempted only when the ids came from setup on this object. Otherwise the
        // object only forgets.
        if (initialized) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
        }
        forget();
    }

    /**
     * Forgets the GL objects without deleting them, for a new context where they don't exist;
     * the next draw builds them again.
     */
    public void restart() {
        // Unlike destroy, nothing is deleted, because on a new context the old ids would name
        // nothing or someone else's objects.
        forget();
    }

    public void prepare() {
        restart();
    }

    private void forget() {
        initialized = false;
        program = 0;
        vertexBuffer = 0;
        locations.clear();
    }

    public ImageFilter copy() {
        ImageFilter copy = new ImageFilter(vertexShader, fragmentShader);
        copy.name = name;
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void flip() {
        flipped = !flipped;
    }

    /**
     * Location of a uniform, or of an attribute when no uniform has that name; -1 when neither.
     */
    public int getUniformLocation(String name) {
        // Lookups are cached per name, including misses stored as -1, so each name costs at most
        // two GL queries per program.
        Integer location = locations.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(program, name);
            // The attribute fallback lets drawPass resolve aPosition and aTextureCoord through
            // this same method.
            if (location < 0) {
                location = GLES20.glGetAttribLocation(program, name);
            }
            locations.put(name, location);
        }
        return location;
    }

    public void bindProgram() {
        GLES20.glUseProgram(program);
    }

    /** The interleaved quad buffer object, built with the program. */
    public int getVertexBuffer() {
        return vertexBuffer;
    }

    /**
     * Both entry points end in onSizeChanged, which subclasses override to derive size-dependent
     * values.
     */
    public void setSize(int width, int height) {
        onOutputSizeChanged(width, height);
    }

    public void onOutputSizeChanged(int width, int height) {
        onSizeChanged(width, height);
    }

    protected void onSizeChanged(int width, int height) {
    }

    protected void applyUniforms() {
    }

    /** Per-draw uniforms, uploaded with the program bound. */
    protected void uploadUniforms() {
        // Runs after the program is bound and the textures are set, so glUniform calls target this
        // program.
        applyUniforms();
    }

    protected void bindSecondTexture(int secondTextureId) {
    }

    /** Readies the program for a draw. */
    public void prepareDraw() {
        init();
        bindProgram();
    }

    /** Issues the draw call; the quad, texture and uniforms are set. */
    public void draw() {
        onDraw();
    }

    protected void onDraw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Draws one texture only. The -1 second id tells drawPass to skip bindSecondTexture.
     */
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        drawPass(textureId, -1, vertexBuffer, textureBuffer);
    }

    public void drawWithBuffers(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        drawPass(textureId, -1, vertexBuffer, textureBuffer);
    }

    public void renderPass(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        drawPass(textureId, -1, vertexBuffer, textureBuffer);
    }

    /**
     * Draws two textures (the second through bindSecondTexture) over the given quad into the bound
     * framebuffer.
     */
    public void renderPassesToFramebuffer(int textureId, int secondTextureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        drawPass(textureId, secondTextureId, vertexBuffer, textureBuffer);
    }

    /**
     * Draws two textures over the full quad into the bound framebuffer.
     */
    public void drawTextures(int textureId, int secondTextureId) {
        // Uses the built-in full quad and copy coordinates, so the output matches the input
        // orientation.
        drawPass(textureId, secondTextureId, quadBuffer, copyCoordBuffer);
    }

    /**
     * Copies the texture through this filter over the full quad into the target, or into the
     * bound framebuffer when the target is null.
     */
    public void apply(int textureId, Viewport target) {
        // Binding the target before drawPass makes the draw land in the viewport's texture. With a
        // null target, whatever framebuffer is bound receives it.
        if (target != null) {
            target.bind();
        }
        drawPass(textureId, -1, quadBuffer, copyCoordBuffer);
    }

    private void drawPass(int textureId, int secondTextureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Must run first: it builds the program if needed and binds it, and the location lookups
        // below need that program.
        prepareDraw();
        int position = getUniformLocation("aPosition");
        int coord = getUniformLocation("aTextureCoord");
        // An optional attribute for shaders that sample a second texture. It gets the same
        // coordinates as the first.
        int coord2 = getUniformLocation("inputTextureCoordinate2");
        // Client-side attribute arrays are read from the buffer's current position, so rewinding
        // to 0 is required after any earlier use moved it.
        vertexBuffer.position(0);
        // Two floats per vertex: x,y for positions and s,t for coordinates. The quad is four
        // vertices, matching the count in onDraw.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(coord);
        if (coord2 >= 0) {
            GLES20.glVertexAttribPointer(coord2, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(coord2);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Binds the sampler to unit 0, where the input texture was just bound.
        GLES20.glUniform1i(getUniformLocation("sTexture"), 0);
        if (secondTextureId != -1) {
            bindSecondTexture(secondTextureId);
        }
        uploadUniforms();
        draw();
        // Disabling the arrays keeps later draws from reading these client buffers through stale
        // pointers.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        if (coord2 >= 0) {
            GLES20.glDisableVertexAttribArray(coord2);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unbinds unit 0 so that later texture calls don't change the input texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
