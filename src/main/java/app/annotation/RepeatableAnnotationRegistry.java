package app.annotation;

import f6.b_2;
import f6.c_2;

import g4.p_2;

import java.util.LinkedHashSet;
import java.util.Set;

import p5.z_2;

import r4.k_2;
import r4.t_2;

public final class RepeatableAnnotationRegistry {

    public static final RepeatableAnnotationRegistry INSTANCE = new RepeatableAnnotationRegistry();
    private static final b_2 repeatableAnnotationId;
    private static final Set<b_2> annotationClassIds;

    public final boolean containsRepeatableAnnotation(y5.p_2 klass) {
        k_2.e(klass, "klass");
        final t_2 booleanHolder = new t_2();
        RepeatableAnnotationVisitor v = new RepeatableAnnotationVisitor(booleanHolder);
        klass.c(v, null);
        return booleanHolder.p;
    }

    private RepeatableAnnotationRegistry() {
    }

    public final b_2 getRepeatableAnnotationId() {
        return repeatableAnnotationId;
    }

    public final Set<b_2> getAnnotationClassIds() {
        return annotationClassIds;
    }

    static {
        Iterable fqNames = p_2.i(new c_2[]{z_2.a, z_2.k, z_2.l, z_2.d, z_2.f, z_2.i});
        LinkedHashSet<b_2> classIds = new LinkedHashSet<>();
        for (c_2 fqName : (Iterable<c_2>) fqNames) {
            classIds.add(b_2.m(fqName));
        }
        annotationClassIds = classIds;
        b_2 m = b_2.m(z_2.j);
        k_2.d(m, "topLevel(JvmAnnotationNames.REPEATABLE_ANNOTATION)");
        repeatableAnnotationId = m;
    }
}
