/*
 * Wraps Android speech recognition and text-to-speech for one fragment and turns recognized
 * Portuguese phrases into VoiceAction commands. listen launches the recognizer from the fragment,
 * so the recognized text arrives in that fragment's onActivityResult. identifyVoiceAction then
 * tests the text with substring checks in a fixed priority order. speak answers with a toast plus
 * spoken output. The fragment must be attached when the controller is built, since its context
 * backs the toasts and the TextToSpeech engine.
 */
package com.norvirix.treasuremonitor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class VoiceController {
    Intent intent;
    Fragment fragment;
    TextToSpeech textToSpeech;
    Context context;

    public VoiceController(Fragment fragment) {

        // Fragment that uses this controller
        this.fragment = fragment;
        // Initialize voice recognizer
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Recognition language follows the device default locale, as does the speech engine once
        // it is initialised.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Fale alguma coisa...");
        context = fragment.getContext();
        // Engine init is asynchronous, and the language is only set if onInit does not report
        // ERROR.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.getDefault());
                }
            }
        });
        // Slightly slower than the normal rate of 1.0.
        textToSpeech.setSpeechRate(0.9f);
    }

    public void listen() {
        try {
            // Request code 1 identifies this result in the fragment's onActivityResult. A device
            // without a recognizer throws ActivityNotFoundException, which is answered with a
            // toast.
            fragment.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(context, "Desculpe! Reconhecimento de fala não é suportado nesse dispositivo.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void speak(final String toSpeak) {
        // Posted to the UI thread so callers on background threads can use it; getActivity() must
        // not be null, so the fragment must still be attached.
        fragment.getActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast t = Toast.makeText(context, toSpeak, Toast.LENGTH_LONG);
                        t.show();
                        // QUEUE_FLUSH drops any utterance still playing or queued, so the newest
                        // message wins.
                        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
        );
    }

    public VoiceAction identifyVoiceAction(String speech) {
        VoiceAction action = new VoiceAction();
        // Lowercased so keyword checks ignore case; the branches below are tried in order, and the
        // first match wins.
        speech = speech.toLowerCase();
        // Checked before the plain "sensibilidade" branch because "autossensibilidade" also
        // contains that word.
        if (speech.contains("autossensibilidade") || speech.contains("auto sensibilidade") || speech.contains("sensibilidade automática") || speech.contains("solo")) {
            action.setCommand(VoiceAction.AUTOSENSITIVITY);
        } else if (speech.contains("sensibilidade")) {
            action.setCommand(VoiceAction.SENSITIVITY);
            try {
                // Parses the text starting one character after the keyword as a whole integer.
                // "sensibilidade 7" gives 7, while "sensibilidade 7 agora", or speech that ends at
                // the keyword, throws and gives -1.
                action.setParameter(Integer.parseInt(speech.substring(speech.indexOf("sensibilidade") + "sensibilidade".length() + 1)));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                action.setParameter(-1);
            }
        } else if (speech.contains("volume")) {
            action.setCommand(VoiceAction.VOLUME);
            try {
                // Same parsing as for sensitivity: "volume 12" gives 12, and anything after the
                // number gives -1.
                action.setParameter(Integer.parseInt(speech.substring(speech.indexOf("volume") + "volume".length() + 1)));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                action.setParameter(-1);
            }
        } else if (isReadConfigurations(speech)) {
            action.setCommand(VoiceAction.READ_CONFIGURATIONS);
        } else if (speech.contains("enviar configurações")) {
            action.setCommand(VoiceAction.WRITE_CONFIGURATIONS);
        } else if (speech.contains("ajuste threshold") || speech.contains("ajuste de threshold") || speech.contains("ajuste do threshold")) {
            action.setCommand(VoiceAction.THRESHOLD_ADJUSTMENT);
            try {
                action.setParameter(Integer.parseInt(speech.substring(speech.indexOf("threshold") + "threshold".length() + 1)));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                action.setParameter(-1);
            }
        } else if (isDetectionMode(speech)) {
            action.setCommand(VoiceAction.DETECTION_MODE);
            // Pin-like words are tested first, so speech containing both pin and threshold words
            // yields 0. Threshold-like words give 1, and anything else gives -1.
            if (speech.contains("pin") ||
                    speech.contains("p i n") ||
                    speech.contains("pim") ||
                    speech.contains("pi") ||
                    speech.contains("bin") ||
                    speech.contains("bim") ||
                    speech.contains("b i n") ||
                    speech.contains("b i m") ||
                    speech.contains("pinpointer") ||
                    speech.contains("pim pointer") ||
                    speech.contains("pin pointer") ||
                    speech.contains("pimpointer") ||
                    speech.contains("pino")||
                    speech.contains("pino pointer")) {
                action.setParameter(0);
            } else if (speech.contains("thr") ||
                    speech.contains("t h r") ||
                    speech.contains("tr") ||
                    speech.contains("threshold") ||
                    speech.contains("trechold")) {
                action.setParameter(1);
            } else {
                action.setParameter(-1);
            }
        } else if (speech.contains("conect")) {
            action.setCommand(VoiceAction.CONNECT);
        } else if (isHelp(speech)) {
            action.setCommand(VoiceAction.HELP_EQUIPMENT);
        } else if (speech.contains("onde") || speech.contains("localização")){
            action.setCommand(VoiceAction.LOCATION);
        } else {
            // No keyword matched, so the speech is classed as compliment, criticism or
            // INVALID_COMMAND.
            action.setCommand(identifyCriticismAndCompliments(speech));
        }

        return action;
    }

    private boolean isHelp(String speech) {
        // Any of these substrings anywhere in the speech counts as a help request.
        String phrase[] = {"ajuda", "como", "o que é", "o que são"};
        for (String s : phrase) {
            if (speech.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isReadConfigurations(String speech) {
        String phrase[] = {"mostre-me as configurações", "ler configurações", "me mostre as configurações", "quais são as configurações", "quais as configurações"};
        for (String s : phrase) {
            if (speech.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDetectionMode(String speech) {
        String phrase[] = {"modo",
                "nodo",
                "pim", "p i m",
                "b i m", "bim",
                "bin", "pin", "p i n",
                "pê i ene",
                "pe i ene",
                "p i ene",
                "p e ene",
                "p e n",
                "pe e ene",
                "pul", "pulo", "pulsado",
                "b u l",
                "pê u ele",
                "pe u ele",
                "p u ele",
                "bul", "bull",
                "detecção",
                "pinpointer", "pim pointer", "pin pointer", "pimpointer", "pino", "pino pointer",
                "tê agá erre",
                "te agá erre",
                "t agá erre",
                "te h r",
                "t agá r", "te agá r",
                "p u l", "thr", "threshold"};
        for (String s : phrase) {
            if (speech.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compliments are searched before criticisms, so speech containing both returns COMPLIMENT; no
     * match gives INVALID_COMMAND.
     */
    private int identifyCriticismAndCompliments(String speech) {
        String compliment[] = getCompliments();
        String criticism[] = getCriticisms();
        for (String s : compliment) {
            if (speech.contains(s)) {
                return VoiceAction.COMPLIMENT;
            }
        }
        for (String s : criticism) {
            if (speech.contains(s)) {
                return VoiceAction.CRITICISM;
            }
        }
        return VoiceAction.INVALID_COMMAND;
    }

    /**
     * A new array is built on each call; every entry is lowercase so it can match the lowercased
     * speech.
     */
    private String[] getCompliments() {
        return new String[]{"parabéns", "muito bom", "excelente", "amo", "amei", "gostei",
                "o melhor", "o mais adequado", "o detector que pega mais fundo",
                "o mais moderno", "o detector mais moderno", "o caça-ouro mais moderno", "o caça ouro mais moderno",
                "o mais tecnológico", "o mais sofisticado", "encantado"};
    }

    private String[] getCriticisms() {
        return new String[]{"pior", "deveria ser melhor", "horrível", "terrível", "defeituoso", "defeito", "não pega", "não funciona", "não detecta"};
    }
}
