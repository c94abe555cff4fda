package de.norladex.app.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$HauptansichtKt {
    public static final ComposableSingletons$HauptansichtKt INSTANCE = new ComposableSingletons$HauptansichtKt();

    /**
     * Held in a static field, so every caller reuses one lambda instance; its key must match the
     * traceEventStart key.
     */
    private static Function2<Composer, Integer, Unit> _lambda$_437096831 = (Function2) ComposableLambdaKt.composableLambdaInstance(-437096831,
            false, (Function2<Composer, Integer, Unit>) ComposableSingletons$HauptansichtKt::lambda__437096831$lambda$0);

    /** Zeichnet das Stopp-Zeichen mit seinen Standardwerten. */
    static final Unit lambda__437096831$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C362@15810L14:Hauptansicht.kt#vvwx1");
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-437096831, changed, -1,
                        "de.norladex.app.ui.ComposableSingletons$HauptansichtKt.lambda$-437096831.<anonymous> (Hauptansicht.kt:362)");
            }
            // Default mask 3 marks the first two arguments as omitted, so StoppZeichen applies its
            // own defaults instead of 0L and 0.0F.
            BausteineKt.StoppZeichen_iPRSM58(0L, 0.0F, composer, 0, 3);
            // Closes the trace event opened above, only when tracing runs.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_437096831$TimeFlow24_APP_shared() {
        return _lambda$_437096831;
    }
}
