/*
 * Loads main-view.fxml on the JavaFX application thread and passes the controller back through a
 * future. It then uses reflection to check that each @FXML field was injected and that the
 * initialize button starts disabled.
 */
package br.com.quabelix.signcertificatedesktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabelix.signcertificatedesktop.SignCertificateDesktopApplication;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/** Needs a display (the build runs under xvfb-run). */
class MainViewTest {

    @Test
    void mainViewLoadsAndBindsEveryControlOfTheController() throws Exception {
        CompletableFuture<SignCertificateController> loaded = new CompletableFuture<>();
        // Platform.startup runs the loader on the FX thread and may be called only once per JVM,
        // so a second call in the same run would throw IllegalStateException.
        Platform.startup(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(SignCertificateDesktopApplication.class.getResource("main-view.fxml"));
                loader.load();
                loaded.complete(loader.getController());
            } catch (Exception e) {
                loaded.completeExceptionally(e);
            }
        });
        // Blocks the test thread for at most 30 seconds; a load failure reappears here as an
        // ExecutionException.
        SignCertificateController controller = loaded.get(30, TimeUnit.SECONDS);

        Field[] bound = Arrays.stream(SignCertificateController.class.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(FXML.class)).toArray(Field[]::new);
        // Pins the number of @FXML fields, so adding or removing one means changing 17 here.
        assertEquals(17, bound.length);
        for (Field field : bound) {
            // The fields are private, so access is opened before they are read.
            field.setAccessible(true);
            assertNotNull(field.get(controller), field.getName());
        }
        Field initialize = SignCertificateController.class.getDeclaredField("btnInitialize");
        initialize.setAccessible(true);
        assertTrue(((Button) initialize.get(controller)).isDisabled());
    }
}
