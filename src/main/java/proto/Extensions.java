package proto;

import a6.b_2;
import a6.c_2;
import a6.d_2;
import a6.g_2;
import a6.l_2;
import a6.n_2;
import a6.q_2;
import a6.s_2;
import a6.u_2;

import h6.i_2;
import h6.z_2;

import java.util.List;

public final class Extensions {
    /**
     * This field is set by its own initializer before the static block runs; every other field
     * here is assigned inside that block.
     */
    public static final i_2.f_2<l_2, Integer> stabilityExtension = i_2.p(l_2.M(), 0, null, null, 151, z_2.b_2.INT32, Integer.class);
    public static final i_2.f_2<c_2, List<b_2>> constructorAnnotation;
    public static final i_2.f_2<d_2, List<b_2>> functionAnnotation;
    public static final i_2.f_2<a6.i_2, List<b_2>> propertyAnnotation;
    public static final i_2.f_2<n_2, List<b_2>> typeAnnotation;
    public static final i_2.f_2<n_2, List<b_2>> typeParameterAnnotation;
    public static final i_2.f_2<n_2, List<b_2>> valueParameterAnnotation;
    public static final i_2.f_2<n_2, b_2.b_3.c_2> compileTimeValue;
    public static final i_2.f_2<g_2, List<b_2>> enumEntryAnnotation;
    public static final i_2.f_2<u_2, List<b_2>> typeAliasAnnotation;
    public static final i_2.f_2<q_2, List<b_2>> packageAnnotation;
    public static final i_2.f_2<s_2, List<b_2>> valueAnnotation;

    /**
     * Each extension field is registered exactly once, so a new field needs a matching line here.
     */
    public static void registerAllExtensions(h6.g_2 registry) {
        registry.a(stabilityExtension);
        registry.a(constructorAnnotation);
        registry.a(functionAnnotation);
        registry.a(propertyAnnotation);
        registry.a(typeAnnotation);
        registry.a(typeParameterAnnotation);
        registry.a(valueParameterAnnotation);
        registry.a(compileTimeValue);
        registry.a(enumEntryAnnotation);
        registry.a(typeAliasAnnotation);
        registry.a(packageAnnotation);
        registry.a(valueAnnotation);
    }

    static {
        // These locals serve only the first call; later calls build the same arguments inline.
        c_2 constructorDefault = c_2.m0();
        b_2 annotationDefault = b_2.B();
        z_2.b_2 messageType = z_2.b_2.MESSAGE;
        constructorAnnotation = i_2.o(constructorDefault, annotationDefault, null, 150, messageType, false, b_2.class);
        functionAnnotation = i_2.o(d_2.J(), b_2.B(), null, 150, messageType, false, b_2.class);
        propertyAnnotation = i_2.o(a6.i_2.U(), b_2.B(), null, 150, messageType, false, b_2.class);
        typeAnnotation = i_2.o(n_2.S(), b_2.B(), null, 150, messageType, false, b_2.class);
        // Extension numbers must be unique per extended type. n_2 uses 150, 151, 152 and 153,
        // while other types may reuse 150.
        typeParameterAnnotation = i_2.o(n_2.S(), b_2.B(), null, 152, messageType, false, b_2.class);
        valueParameterAnnotation = i_2.o(n_2.S(), b_2.B(), null, 153, messageType, false, b_2.class);
        compileTimeValue = i_2.p(n_2.S(), b_2.b_3.c_2.N(), b_2.b_3.c_2.N(), null, 151, messageType, b_2.b_3.c_2.class);
        enumEntryAnnotation = i_2.o(g_2.F(), b_2.B(), null, 150, messageType, false, b_2.class);
        typeAliasAnnotation = i_2.o(u_2.K(), b_2.B(), null, 150, messageType, false, b_2.class);
        packageAnnotation = i_2.o(q_2.Z(), b_2.B(), null, 150, messageType, false, b_2.class);
        valueAnnotation = i_2.o(s_2.M(), b_2.B(), null, 150, messageType, false, b_2.class);
    }
}
