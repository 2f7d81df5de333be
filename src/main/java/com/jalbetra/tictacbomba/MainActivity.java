/*
 * Runs a party bomb game. A tap lights the bomb, shows and speaks a random syllable, starts a
 * looping tick sound and a hidden countdown, and flashes random background colours until the bomb
 * explodes or a further tap switches it off. The click handler, the java.util.Timer tasks and
 * apagarBomba share the flag fields, and every timer callback reads them on the UI thread through
 * runOnUiThread. encenderBomba must run before apagarBomba, since apagarBomba cancels timers that
 * encenderBomba creates.
 */
package com.jalbetra.tictacbomba;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

// VARIABLES
    SharedPreferences.Editor editor;
	SharedPreferences sharedPreferences;
	LinearLayout fondo;
	TextView palabra;
	Button bomba;
	Timer timerExplosion, timerColores, timerVibracion;
	Random rnd;
	Vibrator vibrator;
	long[] patronVibracion;
	MediaPlayer reloj, explota, error;
	long anteriorTiempo;
	String[] vocales;
	String[] consonantesFrecuentes;
	String[] consonantesFinales;
	String silaba, objetivo, mensaje;
	int tiempoExplosion, tiempoColoresBomba;
	/**
	 * encendida is true while a round runs. toque marks a first tap that is still waiting for its
	 * confirming tap. The Cancelada flags tell callbacks already queued on the UI thread that
	 * their work was done or called off.
	 */
	boolean explosionCancelada, coloresCancelados, vibracionCancelada, encendida=false,accesibilidad=false,exploracion=false, toque=false ;
	/**
	 * Multiplier for the random background colour; setBackgroundColor receives only the low 32
	 * bits of the product.
	 */
	long todosLosColores = 0xFC05FC01;
	Tts tts;
	String textoBoton = "";

	//   ONCREATE
	// ************************************************************************//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        getSupportActionBar().hide();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        editor = getSharedPreferences("opciones", Context.MODE_PRIVATE).edit();
        sharedPreferences = getSharedPreferences("opciones", Context.MODE_PRIVATE);
        // The flag is written only after the dialogs are shown, so the instructions appear only on
        // the first launch.
        if (!sharedPreferences.getBoolean("instrucciones", false)) {
            instrucciones();
            editor.putBoolean("instrucciones", true).commit();
        }

        tts = new Tts(this);

        AccessibilityManager  myAccessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        accesibilidad =myAccessibilityManager.isEnabled();
        // With touch exploration on, a screen reader already turns a tap into a double tap, so the
        // click handler then switches the bomb off on a single tap.
        exploracion = myAccessibilityManager.isTouchExplorationEnabled();

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		fondo = findViewById(R.id.fondo);
		palabra = findViewById(R.id.palabra);
		bomba = findViewById(R.id.botonbomba);

		rnd = new Random();

		reloj = MediaPlayer.create(this, R.raw.reloj);
		reloj.setLooping(true);
		explota = MediaPlayer.create(this, R.raw.alarmayexplosion);
        error = MediaPlayer.create(this, R.raw.errorsound);

        patronVibracion =new long[]{100, 100,100, 100};
		vocales = new String[]{"a", "e", "i", "o", "u"};
		consonantesFrecuentes = new String[]{"b", "c", "d", "f", "l",
				"m", "n", "p", "r", "s", "t", "v"};
        consonantesFinales = new String[]{"n", "l", "r"};


        // If touch exploration is off, a tap on a lit bomb only sets toque. The next tap switches
        // the bomb off only if it comes before the colour timer clears toque, which happens about
        // every 500 ms, so a quick double tap defuses and slow single taps do not.
        bomba.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                //LLAMADA AL METODO Y FUNCIONALIDAD DEL BOTON BOMBA
                if (!encendida){
                    encendida = true;
                    buscarYAnunciarObjetivo();
                }
                else if (exploracion || toque){
                        encendida = false;
                        apagarBomba();
                        toque =false;
                }
                else {
                        toque = true;
                }
            }
        });
    } //   FIN ONCREATE


//************************************************************************//

    //   INSTRUCCIONES
    public void instrucciones() {
        // Builds ten non-cancelable dialogs from step 10 down to step 1. Each dialog is shown over
        // the earlier ones, so step 1 is on top, and closing it uncovers step 2, and so on.
        final MediaPlayer shooting = MediaPlayer.create(this, R.raw.shooting);
        for (int i=10; i>0; i--){
            switch (i) {
                case 1: mensaje = getString(R.string.instruc1);break;
                case 2: mensaje = getString(R.string.instruc2);break;
                case 3: mensaje = getString(R.string.instruc3);break;
                case 4: mensaje = getString(R.string.instruc4);break;
                case 5: mensaje = getString(R.string.instruc5);break;
                case 6: mensaje = getString(R.string.instruc6);break;
                case 7: mensaje = getString(R.string.instruc7);break;
                case 8: mensaje = getString(R.string.instruc8);break;
                case 9: mensaje = getString(R.string.instruc9);break;
                case 10: mensaje = getString(R.string.instruc10);break;
        }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert);
            builder.setTitle(getString(R.string.instruc0) + " " + i + "\n");
            builder.setMessage("\n" + mensaje + "\n");

            textoBoton=getString(R.string.siguiente);
            // Step 7 gets the closing button text and a repeat button that calls instrucciones
            // again, which stacks a fresh set of ten dialogs over any still open.
            if (i == 7) {
                textoBoton = getString(R.string.entendido);
            }

                builder.setPositiveButton(textoBoton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shooting.start();
                    }
                });

            if (i == 7) {
                builder.setNegativeButton(getString(R.string.repetir), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        instrucciones();
                    }
                });
            }
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    //  FIN INSTRUCCIONES


//************************************************************************//
// METODOS
    public void buscarYAnunciarObjetivo(){
			silaba = "";
			objetivo= "";
			silaba = silaba
					+ consonantesFrecuentes[rnd.nextInt(consonantesFrecuentes.length)]
					+ vocales[rnd.nextInt(vocales.length)];
        // nextInt(10) > 8 holds only for 9, so one round in ten gets a final n, l or r. Example:
        // "m" and "a" followed by a 9 and "r" give "mar", which is shown as MAR.
        if(rnd.nextInt(10) >8 ){
            silaba =silaba + consonantesFinales[rnd.nextInt(consonantesFinales.length)];
            }
        objetivo = getString(R.string.objetivo)+" "+silaba.toUpperCase();
		palabra.setText(objetivo);
		tts.speak(getString(R.string.objetivo_tts)+" "+silaba,1.5f);
		encenderBomba();
		}


	public void encenderBomba(){
				// entre 20 y 89 segundos
				tiempoExplosion = (rnd.nextInt(70) + 20) * 1000;
				// nextInt(70) yields 0 to 69, so the delay runs from 20000 ms (for 0) to 89000 ms
				// (for 69). The flag is cleared so that the new task can fire.
				explosionCancelada = false;
				timerExplosion = new Timer();
				// With a 1 ms period, the task repeats until it cancels its own timer, so several
				// runnables may already be queued. The while loop sets explosionCancelada on its
				// first pass, so its body runs at most once per round, and never after apagarBomba
				// has set the flag.
				timerExplosion.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								timerExplosion.cancel();
								while (!explosionCancelada) {
									explosionCancelada = true;
									// coloresCancelados is raised before the cancel so that a
									// colour runnable already queued does nothing.
									coloresCancelados = true;
									// timerColores is already set here, since it is created in this same
									// call, long before the 20 s minimum delay.
									timerColores.cancel();
									reloj.pause();
									explota.start();
                                    vibrator.vibrate(4000);
                                    encendida =false;
									palabra.setText(getString(R.string.tictacbomba));
									bomba.setHint("");
									bomba.setBackground(getResources().getDrawable(R.drawable.exploit));
									fondo.setBackgroundColor(0xFFC0C0FF);
									vibracionCancelada =false;
                                    // A second timer fires after 4000 ms, when vibrate(4000) ends,
                                    // and restores the bomb's hint and picture. It uses the same 1
                                    // ms period and once-only flag pattern as the explosion task.
                                    timerVibracion = new Timer();
                                    timerVibracion.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    timerVibracion.cancel();
                                                    while (!vibracionCancelada) {
                                                        vibracionCancelada = true;
                                                        vibrator.cancel();
                                                        bomba.setHint(getString(R.string.bomba));
                                                        bomba.setBackground(getResources().getDrawable(R.drawable.bomba1));
                                                    }
                                                }
                                            });
                                        }}, 4000, 1);

								}
							}
						});
					}
				}, tiempoExplosion, 1);

				// el color de fondo cambia cada tiempoColoresBomba milisegundos
                tiempoColoresBomba=500;
                // anteriorTiempo is the earliest time at which the next colour change may happen;
                // a tick that arrives earlier is skipped.
                anteriorTiempo = System.currentTimeMillis()+tiempoColoresBomba;
                coloresCancelados = false;
				timerColores = new Timer();
				timerColores.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							// The body runs at most once per tick, because it moves anteriorTiempo
							// 500 ms ahead. Clearing toque here is what limits a pending first tap
							// to one colour interval.
							while (!coloresCancelados && System.currentTimeMillis() > anteriorTiempo) {
								fondo.setBackgroundColor((int)(rnd.nextLong()*todosLosColores));
                                anteriorTiempo = System.currentTimeMillis()+tiempoColoresBomba;
                                toque = false;
							}
							}
						});
					}
				}, tiempoColoresBomba, tiempoColoresBomba);

		// Restarts the looping tick from its beginning, since an earlier round left it paused
		// partway through.
		reloj.seekTo(0);
		reloj.start();
	}


    /**
     * Each flag goes up before its timer is cancelled, so any callback already queued on the UI
     * thread sees it and stops.
     */
    public void apagarBomba() {
        explosionCancelada = true;
        timerExplosion.cancel();
        coloresCancelados = true;
        timerColores.cancel();
        reloj.pause();
        error.start();
        palabra.setText(getString(R.string.tictacbomba));
        fondo.setBackgroundColor(0xFFC0C0FF);
    }


	public void invertirColoresMensajes(){
		palabra.setTextColor(0xFFFFCFCF); // el color del texto
        palabra.setBackgroundColor(0xFF303030); // color de fondo
	}



	@Override
	protected void onPause() {
		super.onPause();
		// After both sounds stop, System.exit(0) ends the process, so leaving the screen ends the
		// round and the next launch starts again in onCreate.
		if(reloj.isPlaying()) {
			reloj.stop();
		}
		if(explota.isPlaying()){
			explota.stop();
		}
		System.exit(0);
	}
}
