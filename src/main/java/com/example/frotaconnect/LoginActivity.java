/*
 * Signs the user in against a remote login endpoint and keeps the session in the SharedPreferences
 * file "SessaoUsuario". onCreate first checks the stored "logado" flag and, if it is set, goes
 * straight to MotoristaActivity without showing the form. Otherwise the button calls fazerLogin.
 * It validates the fields and sends a form POST through the shared FilaRequisicoes queue. On a
 * success reply it saves the id, name and role, then opens the driver screen. abrirTelaMotorista
 * finishes this activity, so pressing back never returns to the login form.
 */
package com.example.frotaconnect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String URL_LOGIN = "https://frota-api.example/api/api_login.php";

    private EditText editLogin;
    private EditText editSenha;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Verifica se já está logado para pular a tela
        if (verificarSessao()) {
            abrirTelaMotorista();
            // Returning before setContentView means the login layout is never inflated on this
            // path, and editLogin, editSenha and btnLogin stay null.
            return;
        }

        setContentView(R.layout.activity_login);

        editLogin = findViewById(R.id.editLogin);
        editSenha = findViewById(R.id.editSenha);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fazerLogin();
            }
        });
    }

    private void fazerLogin() {
        // Both fields are trimmed, so input made only of spaces counts as empty, and spaces at
        // either end of the password are never sent.
        final String login = editLogin.getText().toString().trim();
        final String senha = editSenha.getText().toString().trim();

        if (login.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha CPF/Email e Senha", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each listener below restores the enabled state and the ENTRAR label. Any new exit path
        // must do the same, or the form stays locked.
        btnLogin.setEnabled(false);
        btnLogin.setText("CONECTANDO...");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_LOGIN,
                response -> {
                    btnLogin.setEnabled(true);
                    btnLogin.setText("ENTRAR");
                    Log.d("LOGIN_RESPOSTA", response);

                    try {
                        JSONObject json = new JSONObject(response);
                        // A missing "erro" key defaults to true. A reply without it is therefore
                        // treated as a failure and shows "msg", or the default text if "msg" is
                        // also absent.
                        boolean erro = json.optBoolean("erro", true);

                        if (!erro) {
                            // getJSONObject throws if "dados" is absent even when erro is false,
                            // which lands in the catch and shows the read error. The optString
                            // calls below give empty strings for missing fields instead.
                            JSONObject dados = json.getJSONObject("dados");
                            String id = dados.optString("id");
                            String nome = dados.optString("nome");
                            String funcao = dados.optString("funcao");

                            // The session is saved before navigating, so the next launch skips
                            // this screen through verificarSessao.
                            salvarSessao(id, nome, funcao);
                            Toast.makeText(LoginActivity.this, "Bem-vindo, " + nome + "!", Toast.LENGTH_SHORT).show();
                            abrirTelaMotorista();
                        } else {
                            String msg = json.optString("msg", "Erro ao realizar login");
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, "Erro ao ler dados: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    btnLogin.setEnabled(true);
                    btnLogin.setText("ENTRAR");
                    String erroMsg = "Erro de conexão";
                    // The checks run in order, and any HTTP response wins: a 401 reply gives "Erro
                    // de conexão (Cód: 401)". Only when there is no response do timeouts and lost
                    // connections get their own text. Every other error keeps the plain message.
                    if (error.networkResponse != null) {
                        erroMsg += " (Cód: " + error.networkResponse.statusCode + ")";
                    } else if (error instanceof TimeoutError) {
                        erroMsg = "Tempo esgotado. Verifique sua internet.";
                    } else if (error instanceof NoConnectionError) {
                        erroMsg = "Sem internet.";
                    }
                    Toast.makeText(LoginActivity.this, erroMsg, Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while building the request body and sends the map as
                // form-encoded fields.
                Map<String, String> params = new HashMap<>();
                // O login (CPF ou Email) é enviado no campo 'cpf'
                params.put("cpf", login);
                params.put("senha", senha);
                return params;
            }
        };

        // The button stays disabled until the request completes.
        FilaRequisicoes.get(this).add(stringRequest);
    }

    private void salvarSessao(String id, String nome, String funcao) {
        // Uses the same file name and "logado" key that verificarSessao reads. apply updates the
        // in-memory copy at once and writes to disk in the background, so a read right after sees
        // the new values.
        SharedPreferences sp = getSharedPreferences("SessaoUsuario", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("logado", true);
        editor.putString("id_usuario", id);
        editor.putString("nome", nome);
        editor.putString("funcao", funcao);
        editor.apply();
    }

    private boolean verificarSessao() {
        SharedPreferences sp = getSharedPreferences("SessaoUsuario", MODE_PRIVATE);
        // Only the boolean flag decides. The stored id, name and role are not checked here.
        return sp.getBoolean("logado", false);
    }

    private void abrirTelaMotorista() {
        Intent intent = new Intent(this, MotoristaActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack on both the fresh-login path and
        // the saved-session path.
        finish();
    }
}
