/*
 * Annotation visitor that records, in a boolean holder owned by its caller, whether the visited
 * class carries the repeatable-container meta-annotation.
 */
package app.annotation;

import kotlin.reflect.jvm.internal.impl.name.ClassId;

import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;

import kotlin.reflect.jvm.internal.impl.load.java.JvmAbi;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass;

public final class RepeatableAnnotationVisitor implements KotlinJvmBinaryClass.AnnotationVisitor {
    final Ref.BooleanRef booleanHolder;

    @Override
    public KotlinJvmBinaryClass.AnnotationArgumentVisitor visitAnnotation(ClassId classId, SourceElement source) {
        Intrinsics.checkNotNullParameter(classId, "classId");
        Intrinsics.checkNotNullParameter(source, "source");
        // Only ever sets the flag and never clears it, so one match among several annotations
        // keeps it true. Returning null means the annotation's arguments are not visited.
        if (Intrinsics.areEqual(classId, JvmAbi.INSTANCE.getREPEATABLE_ANNOTATION_CONTAINER_META_ANNOTATION())) {
            this.booleanHolder.element = true;
        }
        return null;
    }

    @Override
    public void visitEnd() {
    }

    RepeatableAnnotationVisitor(Ref.BooleanRef holder) {
        this.booleanHolder = holder;
    }
}
