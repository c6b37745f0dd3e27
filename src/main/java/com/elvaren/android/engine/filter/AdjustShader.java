/*
 * Combines ImageFilters into a single ImageFilter. filters holds the order, and rebuild pairs each
 * filter by index with a Viewport, giving every filter but the last an offscreen target. The
 * render methods walk those pairs, passing each pass's texture to the next. prepare, init, destroy
 * and size changes are passed on to the child filters. Viewports are added as needed and resized
 * on each draw to the size last given to onOutputSizeChanged, so that call must come before
 * drawing.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.elvaren.android.engine.texture.Viewport;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A chain of filters run in list order. Every filter but the last draws into its own offscreen
 * viewport, which the next one reads; the last draws into the destination. The chain has no
 * program of its own.
 */
public class AdjustShader extends ImageFilter {

    protected final List<ImageFilter> filters = new ArrayList<ImageFilter>();
    /**
     * Rebuilt from filters after every change. The render methods read only this list, so editing
     * filters without calling rebuild leaves drawing on the old chain.
     */
    protected final List<Pair<ImageFilter, Viewport>> pairs = new ArrayList<Pair<ImageFilter, Viewport>>();
    // Viewports are kept by position and only freed by release, since they need the GL thread.
    private final List<Viewport> viewports = new ArrayList<Viewport>();
    private int width, height;

    public AdjustShader(ImageFilter... filters) {
        // Arrays.asList wraps the varargs, and the collection constructor drops any null entries.
        this(Arrays.asList(filters));
    }

    public AdjustShader(Collection<ImageFilter> filters) {
        for (ImageFilter filter : filters) {
            if (filter != null) {
                this.filters.add(filter);
            }
        }
        rebuild();
    }

    public void addFilter(ImageFilter filter) {
        if (filter != null) {
            filters.add(filter);
            rebuild();
        }
    }

    public void addFilterLast(ImageFilter filter) {
        addFilter(filter);
    }

    public void addPostFilter(ImageFilter filter) {
        addFilter(filter);
    }

    public void addFilters(ImageFilter... filters) {
        for (ImageFilter filter : filters) {
            addFilter(filter);
        }
    }

    public void setFilters(ImageFilter... filters) {
        this.filters.clear();
        // Each addFilter rebuilds on its own, so this rebuild matters only when no filters are
        // given, where it leaves pairs empty.
        rebuild();
        addFilters(filters);
    }

    public void removeFilter(ImageFilter filter) {
        // Removes only the first equal entry. The viewport count stays the same, so viewports keep
        // their positions and are reused.
        filters.remove(filter);
        rebuild();
    }

    public ImageFilter getFilter(int index) {
        return filters.get(index);
    }

    public int getFilterCount() {
        return filters.size();
    }

    /** A copy of the chain, to be drawn on another context while this one stays on screen. */
    public AdjustShader getFilterChain() {
        return copyChain();
    }

    public AdjustShader getFilter() {
        return getFilterChain();
    }

    /**
     * Pairs the filters with their viewports again after the list changed.
     */
    public AdjustShader rebuild() {
        pairs.clear();
        for (int i = 0; i < filters.size(); i++) {
            Viewport viewport = null;
            if (i < filters.size() - 1) {
                // With three filters, positions 0 and 1 get viewports and position 2 draws to the
                // destination. Shrinking to two filters keeps both viewports, but only position 0
                // is paired.
                if (viewports.size() <= i) {
                    viewports.add(new Viewport());
                }
                viewport = viewports.get(i);
            }
            pairs.add(new Pair<ImageFilter, Viewport>(filters.get(i), viewport));
        }
        return this;
    }

    public AdjustShader copyChain() {
        List<ImageFilter> copies = new ArrayList<ImageFilter>();
        for (ImageFilter filter : filters) {
            copies.add(filter.copy());
        }
        // The copy builds its own new Viewport objects, so it can be prepared and drawn on another
        // context.
        return new AdjustShader(copies);
    }

    @Override
    public ImageFilter copy() {
        return copyChain();
    }

    @Override
    public void prepare() {
        for (ImageFilter filter : filters) {
            filter.prepare();
        }
        for (Viewport viewport : viewports) {
            viewport.forget();
        }
    }

    @Override
    public void init() {
        for (ImageFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void destroy() {
        for (ImageFilter filter : filters) {
            // Viewports are released here too, so destroy must run on the GL thread.
            filter.release();
        }
        for (Viewport viewport : viewports) {
            viewport.release();
        }
    }

    public void resize(int width, int height) {
        onOutputSizeChanged(width, height);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        for (ImageFilter filter : filters) {
            // Only filters marked sizeDependent are told. The chain records the size either way,
            // for updateViewports.
            if (filter.sizeDependent) {
                filter.onOutputSizeChanged(width, height);
            }
        }
    }

    /** Sizes the viewports to the output; on the GL thread, before a chain pass. */
    private void updateViewports() {
        for (Pair<ImageFilter, Viewport> pair : pairs) {
            // setSize is called only when a viewport was released or its size differs, so repeated
            // draws at one size resize each viewport once.
            if (pair.second != null && (pair.second.isReleased() || pair.second.getWidth() != width || pair.second.getHeight() != height)) {
                pair.second.setSize(width, height);
            }
        }
    }

    /** Runs the chain from the texture into framebuffer object fbo, the last pass over the given quad. */
    public void draw(int textureId, int fbo, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // updateViewports must run first so the offscreen passes draw at the current output size.
        updateViewports();
        renderPassesToFramebuffer(textureId, fbo, vertexBuffer, textureBuffer);
    }

    /** Runs the chain from the texture into the target, or the bound framebuffer when null. */
    public void onDraw(int textureId, Viewport target, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        updateViewports();
        renderPasses(textureId, target, vertexBuffer, textureBuffer);
    }

    public void render(int textureId, Viewport target) {
        updateViewports();
        renderPassesTo(textureId, target);
    }

    public void render(int textureId, Viewport target, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        updateViewports();
        renderPasses(textureId, target, vertexBuffer, textureBuffer);
    }

    @Override
    public void apply(int textureId, Viewport target) {
        render(textureId, target);
    }

    public void renderPasses(int textureId, Viewport target, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // source starts as the input texture and becomes each offscreen pass's output, so the last
        // filter reads the previous result. With one filter it reads textureId directly.
        int source = textureId;
        for (Pair<ImageFilter, Viewport> pair : pairs) {
            if (pair.second != null) {
                source = offscreenPass(pair, source);
            } else {
                bindTarget(target);
                // Only the last pass uses the caller's quad buffers; the offscreen passes go
                // through drawTextures.
                pair.first.renderPass(source, vertexBuffer, textureBuffer);
            }
        }
    }

    @Override
    public void renderPassesToFramebuffer(int textureId, int fbo, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int source = textureId;
        for (Pair<ImageFilter, Viewport> pair : pairs) {
            if (pair.second != null) {
                source = offscreenPass(pair, source);
            } else {
                // fbo 0 selects the default framebuffer of the current surface.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
                pair.first.renderPass(source, vertexBuffer, textureBuffer);
            }
        }
    }

    public void renderPassesTo(int textureId, Viewport target) {
        int source = textureId;
        for (Pair<ImageFilter, Viewport> pair : pairs) {
            if (pair.second != null) {
                source = offscreenPass(pair, source);
            } else {
                bindTarget(target);
                pair.first.drawTextures(source, source);
            }
        }
    }

    private int offscreenPass(Pair<ImageFilter, Viewport> pair, int source) {
        // Binds the viewport's framebuffer and sets glViewport to its size, which after
        // updateViewports is the chain's output size.
        pair.second.bind();
        GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
        pair.first.drawTextures(source, source);
        return pair.second.getTextureId();
    }

    private static void bindTarget(Viewport target) {
        if (target != null) {
            target.bind();
        } else {
            // A null target binds framebuffer 0, the default framebuffer, not whatever framebuffer
            // was bound before.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }
}
