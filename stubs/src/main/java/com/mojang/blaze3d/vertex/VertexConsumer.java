// Stand-in for Minecraft's VertexConsumer: takes a vertex element by element and ends it.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** Starts a vertex at the position. */
    VertexConsumer m_5483_(double x, double y, double z);

    /** The vertex colour, each channel 0 to 255. */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** The texture coordinates. */
    VertexConsumer m_7421_(float u, float v);

    /** The packed overlay coordinates (hurt tint and white flash). */
    VertexConsumer m_86008_(int overlay);

    /** The packed light coordinates (block light and sky light). */
    VertexConsumer m_85969_(int light);

    /** The normal. */
    VertexConsumer m_5601_(float x, float y, float z);

    /** Ends the vertex built since the last position. */
    void m_5752_();

    /** Starts a vertex at the position carried through the matrix. */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f at = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(at.x, at.y, at.z);
    }

    /** The normal carried through the normal matrix. */
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f normal = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(normal.x, normal.y, normal.z);
    }
}
