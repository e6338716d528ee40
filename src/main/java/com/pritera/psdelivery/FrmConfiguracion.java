/*
 * Edits and registers the licence settings: the fields start from PSDelivery.leerConfigFile, and
 * the Registrar button hands the edited exchange folder, URL and comma-split licences to
 * PSDelivery.registrar. Any exception it throws is shown as an error dialog instead.
 */
package com.pritera.psdelivery;

import com.pritera.psdelivery.model.Config;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Configuration window: registers the licences with the back end.
 */
public class FrmConfiguracion extends JFrame {
	private static final long serialVersionUID = 1L;
	private JTextField txtIntercambio = new JTextField(30);
	private JTextField txtUrl = new JTextField(30);
	private JTextField txtLicencias = new JTextField(30);

	public FrmConfiguracion() {
		super("Configuracion");
		Config config = PSDelivery.leerConfigFile();
		txtIntercambio.setText(config.getIntercambio());
		txtUrl.setText(config.getUrl());
		// Joined with a plain comma so that registrar's split gives the same list back, e.g. L1
		// and L2 become "L1,L2".
		txtLicencias.setText(String.join(",", config.getLicencias()));

		JPanel campos = new JPanel(new GridLayout(3, 2));
		campos.add(new JLabel("Intercambio"));
		campos.add(txtIntercambio);
		campos.add(new JLabel("URL"));
		campos.add(txtUrl);
		campos.add(new JLabel("Licencias (separadas por coma)"));
		campos.add(txtLicencias);
		JButton btnRegistrar = new JButton("Registrar");
		btnRegistrar.addActionListener(e -> registrar());
		add(campos, BorderLayout.CENTER);
		add(btnRegistrar, BorderLayout.SOUTH);
		// Closing this window ends the whole JVM, not only the frame.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	private void registrar() {
		try {
			// The split keeps surrounding spaces ("L1, L2" gives "L1" and " L2"), and an empty
			// field gives one empty licence, not none.
			PSDelivery.registrar(txtIntercambio.getText(), txtUrl.getText(), txtLicencias.getText().split(","));
			JOptionPane.showMessageDialog(this, "Licencias registradas.");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
