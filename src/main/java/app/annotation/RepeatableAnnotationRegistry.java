/*
 * Holds one shared instance with two values, both built once in the static initializer from
 * JvmAnnotationNames constants: a fixed set of annotation class ids and the class id of the
 * repeatable annotation. isAnnotatedWithContainerMetaAnnotation passes a
 * RepeatableAnnotationVisitor to a binary class's annotation loader. The visitor sets a shared
 * boolean holder, and the method reads that holder once loading is done.
 */
package app.annotation;

import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.FqName;

import kotlin.collections.CollectionsKt;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.reflect.jvm.internal.impl.load.java.JvmAnnotationNames;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass;

public final class RepeatableAnnotationRegistry {

    public static final RepeatableAnnotationRegistry INSTANCE = new RepeatableAnnotationRegistry();
    private static final ClassId repeatableAnnotationId;
    private static final Set<ClassId> annotationClassIds;

    /**
     * Returns true when any class-level annotation of klass equals the container meta-annotation
     * id. The holder starts false, so a class with no annotations yields false. The holder is read
     * only after loadClassAnnotations returns, because the visitor writes to it during that call.
     */
    public final boolean isAnnotatedWithContainerMetaAnnotation(KotlinJvmBinaryClass klass) {
        Intrinsics.checkNotNullParameter(klass, "klass");
        final Ref.BooleanRef booleanHolder = new Ref.BooleanRef();
        RepeatableAnnotationVisitor v = new RepeatableAnnotationVisitor(booleanHolder);
        klass.loadClassAnnotations(v, null);
        return booleanHolder.element;
    }

    private RepeatableAnnotationRegistry() {
    }

    public final ClassId getRepeatableAnnotationId() {
        return repeatableAnnotationId;
    }

    public final Set<ClassId> getAnnotationClassIds() {
        return annotationClassIds;
    }

    static {
        List<FqName> fqNames = CollectionsKt.listOf(new FqName[]{JvmAnnotationNames.METADATA_FQ_NAME, JvmAnnotationNames.JETBRAINS_NOT_NULL_ANNOTATION, JvmAnnotationNames.JETBRAINS_NULLABLE_ANNOTATION, JvmAnnotationNames.TARGET_ANNOTATION, JvmAnnotationNames.RETENTION_ANNOTATION, JvmAnnotationNames.DOCUMENTED_ANNOTATION});
        // LinkedHashSet keeps the listed order and drops duplicates, such as two names that map to
        // the same top-level ClassId.
        LinkedHashSet<ClassId> classIds = new LinkedHashSet<>();
        for (FqName fqName : fqNames) {
            classIds.add(ClassId.topLevel(fqName));
        }
        annotationClassIds = classIds;
        ClassId repeatableId = ClassId.topLevel(JvmAnnotationNames.REPEATABLE_ANNOTATION);
        Intrinsics.checkNotNullExpressionValue(repeatableId, "topLevel(JvmAnnotationNames.REPEATABLE_ANNOTATION)");
        repeatableAnnotationId = repeatableId;
    }
}
