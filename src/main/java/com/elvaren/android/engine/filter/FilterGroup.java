/*
 * Runs a chain of image filters over a source texture, where each filter is paired with an
 * optional viewport. A pair with a viewport renders into that offscreen target, and its texture
 * feeds the later passes. A pair without one draws into the final destination. Two switches read
 * from the chain decide the routing: the enabled state of the first SkinToneFilter gates the
 * skin-tone and skin-smoothing passes, and that of the first SparkleFilter gates the sparkle pass.
 * The three render methods share this routing and differ only in where the final stage lands and
 * which draw call it makes.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.elvaren.android.engine.texture.Viewport;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FilterGroup extends com.elvaren.android.engine.filter.AdjustShader {

  /**
   * Cloning and copyChain both return copyGroup's result, a new group built from each filter's
   * copy().
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyGroup();
  }

  @Override
  public com.elvaren.android.engine.filter.AdjustShader copyChain() {
    return copyGroup();
  }

  /**
   * The varargs array is wrapped as a list and handed to the collection constructor.
   */
  public FilterGroup(ImageFilter... pFilters) {
    this(Arrays.asList(pFilters));
  }

  public FilterGroup(Collection<ImageFilter> filters) {
    super(filters);
  }

  @Override
  public void renderPasses(int textureId, Viewport target, FloatBuffer vertexBuffer, FloatBuffer textureCoordBuffer) {
    // Both flags are read once, before any pass runs, so toggling a filter's enabled state during
    // a render takes effect on the next call.
    boolean botmsoskin = needsStartPass();
    boolean sparkles = needsSparklePass();
    // textureSrc is the image the next pass reads; textureDest starts as the input and becomes the
    // sparkle layer once a SparkleFilter renders to a viewport. Example with both flags on and
    // names matching their classes: width smoothing into A gives src A, height smoothing into B
    // gives src B, skin tone reads the input plus B into C, sparkle reads C into D giving dest D,
    // and a final overlay draws C with D to the target.
    int textureSrc = textureId;
    int textureDest = textureId;

    for (int i = 0; i < pairs.size(); i++) {
      Pair<ImageFilter, Viewport> pair = pairs.get(i);
      if (pair.first != null) {
        String name = pair.first.getName();
        boolean handled = false;

        if (name != null) {
          // Skin tone is matched by name, not by type, and receives the untouched input textureId
          // alongside the current textureSrc.
          if (name.equals(SkinToneFilter.class.getSimpleName())) {
            handled = true;
            // Skip this filter
            if (!botmsoskin) continue;

            // Offscreen target: bind it, size the GL viewport to it, then make its texture the
            // input for the next pass.
            if (pair.second != null) {
              pair.second.bind();
              GLES20.glViewport(0,0, pair.second.getWidth(), pair.second.getHeight());
              pair.first.drawTextures(textureId, textureSrc);
              textureSrc = pair.second.getTextureId();
            } else {
              // Final stage; with no target, framebuffer 0 is the default on-screen surface.
              if (target != null) {
                target.bind();
              } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
              }

              pair.first.renderPassesToFramebuffer(textureId, textureSrc, vertexBuffer, textureCoordBuffer);
            }
          } else if (name.equals(OverlayFilter.class.getSimpleName())) {
            handled = true;
            // Skip this filter
            if (!sparkles) {
              // With sparkles off, a final-stage overlay still draws the chain into the
              // destination, with 0 in place of a sparkle texture.
              if (pair.second == null) {
                if (target != null) {
                  target.bind();
                } else {
                  GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                pair.first.drawTextures(textureSrc, 0);
              }
              continue;
            }

            // With sparkles on, the overlay combines the main image in textureSrc with the sparkle
            // layer in textureDest; if no sparkle pass wrote to a viewport, textureDest is still
            // the input texture.
            if (pair.second != null) {
              pair.second.bind();
              GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
              pair.first.drawTextures(textureSrc, textureDest);
              textureSrc = pair.second.getTextureId();
            } else {
              if (target != null) {
                target.bind();
              } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
              }

              pair.first.renderPassesToFramebuffer(textureSrc, textureDest, vertexBuffer, textureCoordBuffer);
            }
          }
        }

        // Pairs not matched by name, including those whose name is null, run here, except
        // skin-smoothing filters while skin is off and SparkleFilter while sparkles are off.
        if (!handled && (botmsoskin || ((pair.first == null || !(pair.first instanceof SkinSmoothWidthFilter)) && (pair.first == null || !(pair.first instanceof SkinSmoothHeightFilter)))) && (sparkles || pair.first == null || !(pair.first instanceof SparkleFilter))) {
          if (pair.second != null) {
            pair.second.bind();
            GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
            pair.first.drawTextures(textureSrc, textureSrc);
            // A sparkle pass writes its own layer into textureDest and leaves textureSrc alone, so
            // the passes after it keep working on the image from before the sparkles.
            if (pair.first != null && pair.first instanceof SparkleFilter) {
              textureDest = pair.second.getTextureId();
            } else {
              textureSrc = pair.second.getTextureId();
            }
          } else {
            if (target != null) {
              target.bind();
            } else {
              GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }
            // In the general case the final stage draws with renderPass, using the caller's vertex
            // and texture-coordinate buffers.
            pair.first.renderPass(textureSrc, vertexBuffer, textureCoordBuffer);
          }
        }
      }
    }
  }

  /**
   * Uses the same routing as renderPasses, but each final stage binds the framebuffer handle
   * passed as viewportId instead of a Viewport or the default framebuffer.
   */
  @Override
  public void renderPassesToFramebuffer(int textureId, int viewportId, FloatBuffer vertexBuffer, FloatBuffer textureCoordBuffer) {
    boolean botmsoskin = needsStartPass();
    boolean sparkles = needsSparklePass();
    int textureSrc = textureId;
    int textureDest = textureId;

    for (int i = 0; i < pairs.size(); i++) {
      Pair<ImageFilter, Viewport> pair = pairs.get(i);
      if (pair.first != null) {
        String name = pair.first.getName();
        boolean handled = false;

        if (name != null) {
          if (name.equals(SkinToneFilter.class.getSimpleName())) {
            handled = true;
            // Skip this filter
            if (!botmsoskin) continue;

            if (pair.second != null) {
              pair.second.bind();
              GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
              pair.first.drawTextures(textureId, textureSrc);
              textureSrc = pair.second.getTextureId();
            } else {
              GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, viewportId);
              pair.first.renderPassesToFramebuffer(textureId, textureSrc, vertexBuffer, textureCoordBuffer);
            }
          } else if (name.equals(OverlayFilter.class.getSimpleName())) {
            handled = true;

            // Skip this filter
            if (!sparkles) {
              if (pair.second == null) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, viewportId);
                pair.first.drawTextures(textureSrc, 0);
              }
              continue;
            }

            if (pair.second != null) {
              pair.second.bind();
              GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
              pair.first.drawTextures(textureSrc, textureDest);
              textureSrc = pair.second.getTextureId();
            } else {
              GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, viewportId);
              pair.first.renderPassesToFramebuffer(textureSrc, textureDest, vertexBuffer, textureCoordBuffer);
            }
          }
        }

        if (!handled && (botmsoskin || !((pair.first instanceof SkinSmoothWidthFilter) || (pair.first instanceof SkinSmoothHeightFilter))) && (sparkles || !(pair.first instanceof SparkleFilter))) {
          if (pair.second != null) {
            pair.second.bind();
            GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
            // Only the general branch clears an offscreen target before drawing; the named
            // skin-tone and overlay passes draw over whatever the target already holds.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            pair.first.drawTextures(textureSrc, textureSrc);
            if (pair.first != null && pair.first instanceof SparkleFilter) {
              textureDest = pair.second.getTextureId();
            } else {
              textureSrc = pair.second.getTextureId();
            }
          } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, viewportId);
            pair.first.renderPass(textureSrc, vertexBuffer, textureCoordBuffer);
          }
        }
      }
    }
  }

  /**
   * Follows the same routing as renderPasses, with every pass over the full quad.
   */
  @Override
  public void renderPassesTo(int textureId, Viewport target) {
    // This variant takes no vertex or texture-coordinate buffers; every stage, including the final
    // one, calls drawTextures with the same texture pairs the intermediate stages use.
    boolean botmsoskin = needsStartPass();
    boolean sparkles = needsSparklePass();
    int textureSrc = textureId;
    int textureDest = textureId;

    for (int i = 0; i < pairs.size(); i++) {
      Pair<ImageFilter, Viewport> pair = pairs.get(i);
      if (pair.first != null) {
        String name = pair.first.getName();
        boolean handled = false;

        if (name != null) {
          if (name.equals(SkinToneFilter.class.getSimpleName())) {
            handled = true;
            // Skip this filter
            if (!botmsoskin) continue;

            if (pair.second != null) {
              pair.second.bind();
              GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
              pair.first.drawTextures(textureId, textureSrc);
              textureSrc = pair.second.getTextureId();
            } else {
              if (target != null) {
                target.bind();
              } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
              }

              pair.first.drawTextures(textureId, textureSrc);
            }
          } else if (name.equals(OverlayFilter.class.getSimpleName())) {
            handled = true;
            // Skip this filter
            if (!sparkles) {
              if (pair.second == null) {
                if (target != null) {
                  target.bind();
                } else {
                  GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                pair.first.drawTextures(textureSrc, 0);
              }
              continue;
            }

            if (pair.second != null) {
              pair.second.bind();
              GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
              pair.first.drawTextures(textureSrc, textureDest);
              textureSrc = pair.second.getTextureId();
            } else {
              if (target != null) {
                target.bind();
              } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
              }

              pair.first.drawTextures(textureSrc, textureDest);
            }
          }
        }

        if (!handled && (botmsoskin || ((pair.first == null || !(pair.first instanceof SkinSmoothWidthFilter)) && (pair.first == null || !(pair.first instanceof SkinSmoothHeightFilter)))) && (sparkles || pair.first == null || !(pair.first instanceof SparkleFilter))) {
          if (pair.second != null) {
            pair.second.bind();
            GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
            pair.first.drawTextures(textureSrc, textureSrc);
            if (pair.first != null && pair.first instanceof SparkleFilter) {
              textureDest = pair.second.getTextureId();
            } else {
              textureSrc = pair.second.getTextureId();
            }
          } else {
            if (target != null) {
              target.bind();
            } else {
              GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }

            pair.first.drawTextures(textureSrc, textureSrc);
          }
        }
      }
    }
  }

  /**
   * Returns the enabled state of the first SkinToneFilter, found by type; later ones are not
   * consulted, and with none in the chain the skin passes run.
   */
  private boolean needsStartPass() {
    for (int i = 0; i < pairs.size(); i++) {
      Pair<ImageFilter, Viewport> pair = pairs.get(i);
      if (pair.first != null) {
        if (pair.first instanceof SkinToneFilter) {
          return ((SkinToneFilter) pair.first).isEnabled();
        }
      }
    }
    return true;
  }

  /**
   * Same rule for sparkles: the first SparkleFilter decides, and without one the sparkle routing
   * stays on.
   */
  private boolean needsSparklePass() {
    for (int i = 0; i < pairs.size(); i++) {
      Pair<ImageFilter, Viewport> pair = pairs.get(i);
      if (pair.first != null) {
        if (pair.first instanceof SparkleFilter) {
          return ((SparkleFilter) pair.first).isEnabled();
        }
      }
    }
    return true;
  }

  /**
   * Only the filters are passed on, each through its own copy(); the new group is built through
   * the collection constructor like any other.
   */
  public FilterGroup copyGroup() {
    Collection<ImageFilter> copyList = new ArrayList<ImageFilter>();
    for (ImageFilter filter : filters) {
      copyList.add(filter.copy());
    }
    return new FilterGroup(copyList);
  }
}
