package beldetia.struc;

/** A rotation about an axis through a centre point, applied to points in place. */
public class CTransform3D {
    private final double[] m = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
    private final DPoint3 center = new DPoint3();

    /** Sets the rotation by angle (radians) about the axis (ax, ay, az); a zero axis gives none. */
    public void setRotation(double ax, double ay, double az, double angle) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            ax = ay = az = angle = 0;
        } else {
            ax /= len;
            ay /= len;
            az /= len;
        }
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        m[0] = t * ax * ax + c;
        m[1] = t * ax * ay - s * az;
        m[2] = t * ax * az + s * ay;
        m[3] = t * ax * ay + s * az;
        m[4] = t * ay * ay + c;
        m[5] = t * ay * az - s * ax;
        m[6] = t * ax * az - s * ay;
        m[7] = t * ay * az + s * ax;
        m[8] = t * az * az + c;
    }

    /** Sets the point the rotation axis passes through. */
    public void setRotationCenter(DPoint3 p) {
        center.x = p.x;
        center.y = p.y;
        center.z = p.z;
    }

    /** Rotates p in place. */
    public void transform(DPoint3 p) {
        double x = p.x - center.x;
        double y = p.y - center.y;
        double z = p.z - center.z;
        p.x = m[0] * x + m[1] * y + m[2] * z + center.x;
        p.y = m[3] * x + m[4] * y + m[5] * z + center.y;
        p.z = m[6] * x + m[7] * y + m[8] * z + center.z;
    }
}
