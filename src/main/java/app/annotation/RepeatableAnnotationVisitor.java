package app.annotation;

import f6.b_2;

import g5.y0_2;

import p5.y_2;

import r4.k_2;
import r4.t_2;

import y5.p_2;

public final class RepeatableAnnotationVisitor implements p_2.c_2 {
    final t_2 booleanHolder;

    @Override
    public p_2.a_2 c(b_2 classId, y0_2 source) {
        k_2.e(classId, "classId");
        k_2.e(source, "source");
        if (k_2.a(classId, y_2.a.a())) {
            this.booleanHolder.p = true;
        }
        return null;
    }

    @Override
    public void a() {
    }

    RepeatableAnnotationVisitor(t_2 holder) {
        this.booleanHolder = holder;
    }
}
