package com.pritera.psdelivery;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Main window of the service: the progress of the current tx with its message, and the events.
 */
public class FrmPrincipal extends JFrame {
	private static final long serialVersionUID = 1L;
	private JProgressBar progreso = new JProgressBar(0, 100);
	private JLabel mensaje = new JLabel(" ");
	private DefaultListModel<String> eventos = new DefaultListModel<String>();

	public FrmPrincipal() {
		super("Despachador de tx");
		JPanel estado = new JPanel(new BorderLayout());
		estado.add(progreso, BorderLayout.NORTH);
		estado.add(mensaje, BorderLayout.SOUTH);
		add(estado, BorderLayout.NORTH);
		add(new JScrollPane(new JList<String>(eventos)), BorderLayout.CENTER);
		setSize(500, 300);
		setLocationRelativeTo(null);
	}

	// Called from the dispatcher thread too, so the changes go through the event thread.
	public void setProgreso(int valor, String texto) {
		SwingUtilities.invokeLater(() -> {
			progreso.setValue(valor);
			mensaje.setText(texto);
		});
	}

	public void addEvento(String evento) {
		SwingUtilities.invokeLater(() -> eventos.addElement(evento));
	}
}
