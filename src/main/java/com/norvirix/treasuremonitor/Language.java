/*
 * Keeps the app's interface labels as static strings and replaces all of them at once with the
 * Portuguese, English or Spanish set. setLanguage assigns every label, updates currentLanguage,
 * and then saves the chosen code as one digit character in LANGUAGE_FILE through FileWriterReader.
 * The labels stay null until setLanguage has been called with a known code.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;

import java.io.IOException;

public class Language
{
    /**
     * These codes are also what gets saved: each is stored as code plus '0', so ENGLISH is written
     * as the character '1'.
     */
    public static final int PORTUGUESE=0;
    public static final int ENGLISH=1;
    public static final int SPANISH=2;
    /**
     * Starts at PORTUGUESE while every label is still null, so this value alone does not mean the
     * Portuguese strings are loaded. Only setLanguage changes it, and only for a known code.
     */
    public static int currentLanguage=0;
    /**
     * File name given to FileWriterReader.getFile; the saved choice is a single character written
     * at position 0,0.
     */
    public static final String LANGUAGE_FILE="Language.dmd";
    public static String Charts;
    public static String Control;
    public static String Config;
    public static String Language;
    public static String Volume;
    public static String Sensitivity;
    public static String GroundBalance;
    public static String NoiseReduction;
    public static String ReadConfigurations;
    public static String Connect;
    public static String Battery;
    public static String Exit;
    public static String Chart1;
    public static String Chart2;
    public static String Chart3;
    public static String Pause;
	public static String AutomaticGroundBalance;
    public static String ManualGroundBalance;
    public static String Continue;
    public static String GroundMineralization;


    /**
     * Private because all state and behaviour are static.
     */
    private Language()
    {

    }

    /**
     * Replaces every label with the set for the given code, then saves the code. Any value other
     * than 0, 1 or 2 leaves the labels, currentLanguage and the file unchanged.
     */
    public static void setLanguage(Context ctx,int language)
    {
        // Holds the digit character to save; each case sets it, for example SPANISH (2) + '0'
        // gives '2'.
        int languageChar=PORTUGUESE+'0';
        switch(language)
        {
            case PORTUGUESE:
            {
                languageChar=PORTUGUESE+'0';
                currentLanguage=PORTUGUESE;
                Charts="Gráficos";
                Control="Controle";
                Config="Config.";
                Language="Idioma";
                Sensitivity="Sensibilidade";
                GroundBalance="Balanço de solo";
                Volume="Volume";
                NoiseReduction="Redução de ruídos";
                ReadConfigurations="Ler Configurações";
                Connect="Conectar";
                Battery="Bateria: ";
                Exit="Sair";
                Chart1="Gráfico 3D";
                Chart2="Gráfico 2D com barras";
                Chart3="Gráfico 2D com ondas";
                Pause="Pausar";
                Continue="Continuar";
                AutomaticGroundBalance="Balanço de solo automático";
                ManualGroundBalance="Balanço de solo manual";
                GroundMineralization="Mineral. solo";
                break;
            }

            case ENGLISH:
            {
                languageChar=ENGLISH+'0';
                currentLanguage=ENGLISH;
                Charts="Charts";
                Control="Control";
                Config="Config.";
                Language="Language";
                Sensitivity="Sensitivity";
                GroundBalance="Ground balance";
                Volume="Volume";
                NoiseReduction="Noise reduction";
                ReadConfigurations="Read Configurations";
                Connect="Connect";
                Battery="Battery: ";
                Exit="Exit";
                Chart1="3D Chart";
                Chart2="2D Chart with bars";
                Chart3="2D Chart with waves";
                Pause="Pause";
                Continue="Continue";
                AutomaticGroundBalance="Automatic ground balance";
                ManualGroundBalance="Manual ground balance";
                GroundMineralization="Ground mineral.";
                break;
            }

            case SPANISH:
            {
                languageChar=SPANISH+'0';
                currentLanguage=SPANISH;
                Charts="Gráficos";
                Control="Control";
                Config="Config.";
                Language="Idioma";
                Sensitivity="Sensibilidad";
                GroundBalance="Balance de suelo";
                Volume="Volumen";
                NoiseReduction="Reducción de ruidos";
                ReadConfigurations="Leer Configuraciones";
                Connect="Conectar";
                Battery="Batería: ";
                Exit="Salir";
                Chart1="Gráfico 3D";
                Chart2="Gráfico 2D con barras";
                Chart3="Gráfico 2D con olas";
                Pause="Pausar";
                Continue="Continuar";
                AutomaticGroundBalance="Balance de suelo automático";
                ManualGroundBalance="Balance de suelo manual";
                GroundMineralization="Mineral. suelo";
                break;
            }

            default:
                // Returning here skips the write, so an unknown code never overwrites the saved
                // choice.
                return;
        }

        try
        {
            // An IOException is caught and dropped. The labels assigned above stay in effect even
            // when the choice could not be saved.
            FileWriterReader.writeCharAt(FileWriterReader.getFile(ctx, LANGUAGE_FILE),(char) languageChar,0,0);
        }
        catch(IOException e)
        {
        }
    }
}
