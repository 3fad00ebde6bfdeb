package com.example.frotaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends TesteFrota {

    @Test
    public void camposVaziosPedemPreenchimento() {
        // Empty password with a filled CPF. No request is made and the screen stays.
        LoginActivity tela = tentarLogin("11111111111", "");
        assertEquals("Preencha CPF/Email e Senha", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void loginCertoSalvaSessaoEAbreMotorista() {
        // An email works as the login, like the CPF used in other tests.
        LoginActivity tela = tentarLogin("joao@frota.example", "1234");
        esperarToast("Bem-vindo, João Silva!");
        SharedPreferences sessao = contexto.getSharedPreferences("SessaoUsuario", Context.MODE_PRIVATE);
        assertTrue(sessao.getBoolean("logado", false));
        // The user id is stored as a string.
        assertEquals("1", sessao.getString("id_usuario", null));
        assertEquals("João Silva", sessao.getString("nome", null));
        assertEquals("motorista", sessao.getString("funcao", null));
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        assertEquals(MotoristaActivity.class.getName(), proxima.getComponent().getClassName());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void senhaErradaMostraMensagemDoServidor() {
        LoginActivity tela = tentarLogin("11111111111", "errada");
        esperarToast("CPF/Email ou senha inválidos");
        assertFalse(tela.isFinishing());
    }

    @Test
    public void sessaoSalvaPulaOLogin() {
        // commit writes synchronously, so the session exists before LoginActivity reads it.
        // logado, nome and funcao are enough to skip the form.
        contexto.getSharedPreferences("SessaoUsuario", Context.MODE_PRIVATE).edit()
                .putBoolean("logado", true).putString("nome", "João Silva").putString("funcao", "motorista").commit();
        LoginActivity tela = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MotoristaActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tela.isFinishing());
    }
}
